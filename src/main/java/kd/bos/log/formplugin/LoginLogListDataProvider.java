/*
 * Supplies the login-log rows and shows each row's client type by its name in the request's
 * language: a client type first, then a third-party app type, from the maps that
 * LoginLogListPluginV2.setFilter loaded. A type with no name keeps its code.
 */
package kd.bos.log.formplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;

public class LoginLogListDataProvider extends ListDataProvider {

    public LoginLogListDataProvider(IFormView formView) {
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            String code = String.valueOf(row.get("clienttype"));
            String name = LoginLogListPluginV2.getExtendClientName(clientOf(LoginLogListPluginV2.clientType, code));
            if (name == null) {
                name = LoginLogListPluginV2.getExtendClientName(clientOf(LoginLogListPluginV2.thirdAppType, code));
            }
            if (name != null) {
                row.set("clienttype", name);
            }
        }
        return rows;
    }

    private static Map<String, String> clientOf(Map<String, Map<String, String>> clients, String code) {
        return clients == null ? null : clients.get(code);
    }
}
