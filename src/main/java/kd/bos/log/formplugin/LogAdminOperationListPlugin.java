/*
 * Operation-log list plugin that limits rows to the user type passed in the form's custom
 * parameters, opens the log settings form from the bar_set toolbar item, and checks operations
 * through ExportLogUtils before they run. initialize copies the user type into the page cache so
 * that showLogOperationSet can hand it to the settings form.
 */
package kd.bos.log.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.logbill.LogBillListPlugin;
import kd.bos.log.utils.ExportLogUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class LogAdminOperationListPlugin extends LogBillListPlugin {
    public static final String USERTYPE = "usertype";

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        List<QFilter> qFilters = e.getQFilters();
        PermissionServiceHelper.getAdminType(RequestContext.get().getCurrUserId());
        // The filter is always added, taking the raw custom parameter, which is null when none was
        // passed.
        QFilter filter = new QFilter(USERTYPE, "=", params.get(USERTYPE));
        qFilters.add(filter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        switch (operateKey) {
            case "bar_set":
                showLogOperationSet();
                break;
            default:
                break;
        }
    }

    public void initialize() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The page cache is written only when a non-empty user type was passed; otherwise the
        // settings form gets whatever the cache already holds, possibly null.
        if (!ObjectUtils.isEmpty(params) && !ObjectUtils.isEmpty(params.get(USERTYPE))) {
            getView().getPageCache().put(USERTYPE, params.get(USERTYPE).toString());
        }
    }

    private void showLogOperationSet() {
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("bos_log_settings");
        para.setCustomParam("isOpenNewTab", true);
        para.setCustomParam("hiddenTime", true);
        para.setCustomParam(USERTYPE, getView().getPageCache().get(USERTYPE));
        this.getView().showForm(para);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs after the parent handler, with the rows selected at that moment.
        ExportLogUtils.checkData(args, this.getView(), this.getSelectedRows());
    }

}
