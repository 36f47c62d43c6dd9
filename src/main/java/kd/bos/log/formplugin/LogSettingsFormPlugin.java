/*
 * Dialog that edits the operator user display format separately for each user type, stored in
 * bos_log_settings. The caller must pass usertype as a custom show parameter; afterBindData copies
 * it into the model and shows the saved format for that type, if any, then clears the dirty flag.
 * Saving reuses the record for that user type or creates one, updates UserFormatCache for the same
 * type, shows a success tip on the parent page and closes the dialog.
 */
package kd.bos.log.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.service.util.UserFormatCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogSettingsFormPlugin extends AbstractFormPlugin {

    public static final String OPUSERFORMAT = "opuserformat";
    public static final String USERTYPE = "usertype";

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        super.afterBindData(e);
        this.getLogSetting(params);
        this.getView().getModel().setDataChanged(false);
    }

    private void getLogSetting(Map<String, Object> params) {
        List<QFilter> qFilterList = new ArrayList<>(8);
        // Without custom params or a usertype value the form keeps its defaults and the usertype
        // field stays unset.
        if (ObjectUtils.isEmpty(params)) {
            return;
        }
        if (ObjectUtils.isEmpty(params.get(USERTYPE))) {
            return;
        }
        // The user type is set before the query, so a later save targets the right type even when
        // no record exists yet.
        this.getModel().setValue(USERTYPE, params.get(USERTYPE));
        qFilterList.add(new QFilter(USERTYPE, "=", params.get(USERTYPE)));
        DynamicObjectCollection logSetting = QueryServiceHelper.query("bos_log_settings", "id,opuserformat,usertype",
                qFilterList.toArray(new QFilter[qFilterList.size()]));
        if (ObjectUtils.isEmpty(logSetting)) {
            return;
        }
        // Only the first matching record is used; an empty stored format leaves the field at its
        // form default.
        DynamicObject setting = logSetting.get(0);
        if (ObjectUtils.isEmpty(setting.get(OPUSERFORMAT))) {
            return;
        }
        this.getModel().setValue(OPUSERFORMAT, setting.get(OPUSERFORMAT));
        this.getModel().setValue(USERTYPE, params.get(USERTYPE));
        this.getView().updateView("opuserformat");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"bar_app_setting_save"});
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "bar_app_setting_save":
                saveLogSetting();
                break;
        }
    }

    /**
     * 保存设置的格式化数据
     **/
    private void saveLogSetting() {
        // The user type comes from the field filled at bind time and is used as a string in the
        // lookup filter.
        String select = Objects.toString(this.getModel().getValue("opuserformat"), null);
        String userType = String.valueOf(this.getModel().getValue("usertype"));
        if (StringUtils.isBlank(select)) {
            return;
        }
        DynamicObject[] logSetting = BusinessDataServiceHelper.load("bos_log_settings", "id,opuserformat,usertype",
                new QFilter[]{
                        new QFilter(USERTYPE, "=", userType)
                });
        DynamicObject setting = null;
        // Reusing the first match keeps one record per user type; a new record is created only
        // when none matches.
        if (!ObjectUtils.isEmpty(logSetting)) {
            setting = logSetting[0];
        } else {
            setting = BusinessDataServiceHelper.newDynamicObject("bos_log_settings");
        }
        setting.set("opuserformat", this.getModel().getValue("opuserformat"));
        setting.set("usertype", this.getModel().getValue("usertype"));
        SaveServiceHelper.save(new DynamicObject[]{setting});
        // Only the cache entry for this user type is changed, unlike the single-argument call in
        // LogOperationSetFormPlugin.
        UserFormatCache.modifyUserFormat(select, userType);
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "LogOperationSetFormPlugin_1", "bos-log-formplugin", new Object[0]));
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }
}
