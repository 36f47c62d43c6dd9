/*
 * Dialog that edits the single application log setting row: retention days (1 to 720, default 180)
 * and the operator user display format. afterBindData reads the current values with raw SQL on the
 * log route and clears the dirty flag. The save button validates the input, then updates the
 * existing row or creates one through the bos_log_appsetting entity. It then pushes the format
 * into UserFormatCache, shows a success tip on the parent page and closes. Two private deprecated
 * helpers read and delete setting records through ORM and the delete service.
 */
package kd.bos.log.formplugin;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.service.util.UserFormatCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogOperationSetFormPlugin extends AbstractFormPlugin {

    private static final String TOOLBAR = "toolbarap";
    /**
     * Ids read from the FID column of T_LOG_APPSETTING are loaded through this entity, so reading
     * and saving address the same table.
     */
    public static final String ENTITY_LOG_SETTING = "bos_log_appsetting";
    public static final String ENTITY_LOG_OPERATION = "bos_log_operation";

    public static final String ENTITY_LOG_ARCHIVE = "bos_log_archive";

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Only the save button is handled here; it is also the only key registered in
        // registerListener.
        switch (source.getKey()) {
            case "bar_app_setting_save":
                saveLogSetting();
                break;
        }

    }


    private void saveLogSetting() {
        String select = Objects.toString(getModel().getValue("opuserformat"), null);
        Object retainDay = getModel().getValue("applogretaindays");

        // An empty retention field only shows a tip; nothing is saved and the dialog stays open.
        if (retainDay == null) {
            getView().showTipNotification(ResManager.loadKDString("日志保留天数不能为空。", "LogOperationSetFormPlugin_0",
                    "bos-log-formplugin", new Object[0]));
        } else {
            Long day = Long.parseLong(String.valueOf(retainDay));
            // Example: 0 or 721 shows the range tip and returns without saving; 30 passes to the
            // next check.
            if (day < 1 || day > 720) {
                getView().showTipNotification(ResManager.loadKDString("请输入1至720范围内的整数。", "LogOperationSetFormPlugin_2",
                        "bos-log-formplugin", new Object[0]));
                return;
            }
            // A blank format returns without any message or save.
            if (StringUtils.isBlank(select)) {
                return;
            }
            String id = null;
            String sql = "SELECT FID FROM T_LOG_APPSETTING";
            // Only the first FID returned is used, so the form always edits one row even if the
            // table holds several.
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)) {
                if (!dataSet.isEmpty()) {
                    id = dataSet.next().getString(0);
                }
            }

            // With an existing row, only retention and format are overwritten on the loaded
            // record; without one, the else branch inserts a new record.
            if (null != id) {
                DynamicObject[] dataArray = BusinessDataServiceHelper.load(ENTITY_LOG_SETTING, "id,applogretaindays,opuserformat",
                        new QFilter[]{
                                new QFilter("id", "=", id)
                        });
                if (dataArray != null && dataArray.length > 0) {
                    DynamicObject data = dataArray[0];
                    data.set("applogretaindays", retainDay);
                    data.set("opuserformat", select);
                    SaveServiceHelper.update(new DynamicObject[]{data});
                }

            } else {
                DynamicObject setObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_LOG_SETTING);
                setObj.set("applogretaindays", retainDay);
                setObj.set("opuserformat", select);
                SaveServiceHelper.save(new DynamicObject[]{setObj});
            }
            //修改日志内容格式
            UserFormatCache.modifyUserFormat(select);
            // The parent page is fetched without plugins just to show the success tip;
            // sendFormAction forwards that parent's queued actions before this dialog closes.
            IFormView parentView = getView().getViewNoPlugin(
                    getView().getFormShowParameter().getParentPageId());
            parentView.showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "LogOperationSetFormPlugin_1", "bos-log-formplugin",
                            new Object[0]));
            getView().sendFormAction(parentView);
            getView().close();
        }

    }

    /**
     * @desc 获取日志保留天数及用户格式
     */
    private void getLogSetting() {
        // Columns are read by position: 1 is retention and 2 is format. Example: a stored null or
        // 0 retention shows 180, a stored 45 shows 45, and a blank format leaves the field at its
        // form default.
        String sql = "SELECT FID,FAPPLOGRETAINDAYS,FOPUSERFORMAT FROM T_LOG_APPSETTING";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql)) {
            if (!dataSet.isEmpty()) {
                Row row = dataSet.next();
                Long retainDay = row.getLong(1);
                String select = row.getString(2);
                getModel().setValue("applogretaindays",
                        retainDay != null && retainDay > 0 ? retainDay : 180L);
                getView().updateView("applogretaindays");
                if (org.apache.commons.lang3.StringUtils.isNotBlank(select)) {
                    getModel().setValue("opuserformat", select);
                    getView().updateView("opuserformat");
                }
            } else {
                // With no row at all, only the retention default of 180 is shown; the format field
                // keeps its form default.
                getModel().setValue("applogretaindays", 180);
                getView().updateView("applogretaindays");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getLogSetting();
        // Clearing the flag makes the values just loaded count as unchanged rather than as user
        // edits.
        this.getView().getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"bar_app_setting_save"});
    }

    @Deprecated
    private void loadLogSetData() {
        String selectList = "id,autoarchiveamt,autocleartime";
        DynamicObject logSetting = ORM.create().queryOne(ENTITY_LOG_SETTING, selectList, new QFilter[0]);
        if (logSetting != null) {
            IDataModel model = getModel();
            model.setValue("autoarchiveamt", logSetting.get("autoarchiveamt"));
            model.setValue("autocleartime", logSetting.get("autocleartime"));
            getView().updateView("autoarchiveamt");
            getView().updateView("autocleartime");
        }
    }

    @Deprecated
    private void deleteLogSet() {
        // Builds a single OR filter over the ids of all loaded setting records, then deletes every
        // match in one call.
        DynamicObject[] schemaObjs = BusinessDataServiceHelper.load("bos_log_appsetting", "id",
                new QFilter[0]);
        if (schemaObjs != null) {
            QFilter qFilter = null;
            for (DynamicObject schemaObj : schemaObjs) {
                if (qFilter == null) {
                    qFilter = new QFilter("id", "=", schemaObj.get("id"));
                }
                qFilter = qFilter.or(
                        new QFilter("id", "=", schemaObj.get("id")));
            }
            DeleteServiceHelper.delete("bos_log_appsetting",
                    new QFilter[]{qFilter});
        }
    }

}
