// Stand-in for the host platform: the service factory. InitailVersionService answers from the setting
// "kd.portal.initailversion.<version>" ("true" or "false", false where unset).
package kd.bos.service;

import kd.bos.portal.service.InitailVersionService;
import kd.bos.util.ConfigurationUtil;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        if (type != InitailVersionService.class) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        InitailVersionService service = version -> Boolean.parseBoolean(
                ConfigurationUtil.getString("kd.portal.initailversion." + version, "false"));
        return type.cast(service);
    }
}
