/*
 * Login-log list plugin that reads rows through LoginLogListDataProvider and narrows them with
 * optional userId and limitDate show parameters. It runs ExportLogUtils.checkData on the selected
 * rows before each operation. Every setFilter call reloads the static client-type and
 * third-app-type maps from SessionComUtil. getExtendClientName reads localized names from entries
 * of those maps, and the maps are shared by every instance.
 */
package kd.bos.log.formplugin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.logbill.LogBillListPlugin;
import kd.bos.log.utils.ExportLogUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.util.SessionComUtil;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public class LoginLogListPluginV2 extends LogBillListPlugin {

    private static final String USERID = "userId";
    protected static Map<String, Map<String, String>> clientType;
    protected static Map<String, Map<String, String>> thirdAppType;
    private static Log logger = LogFactory.getLog(LoginLogListPluginV2.class);

    public void setFilter(SetFilterEvent e) {
        // The maps are reloaded on each filter pass, so lookups use the latest client definitions.
        initClient();
        List<QFilter> qFilters = e.getQFilters();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            String userId = (String) formShowParameter.getCustomParam(USERID);
            String limitDate = (String) formShowParameter.getCustomParam("limitDate");
            QFilter filter = null;
            // userId must be a numeric string because it is parsed as a long for the userid
            // filter.
            if (StringUtils.isNotEmpty(userId)) {
                filter = new QFilter("userid", "=", Long.parseLong(userId));
            }
            // Example: limitDate "7" keeps rows whose opdate is on or after local midnight seven
            // days before today.
            if (StringUtils.isNotBlank(limitDate)) {
                Date date = this.addDateFilter(Integer.parseInt(limitDate));
                QFilter qFilter = new QFilter("opdate", ">=", date);
                if (filter != null) {
                    filter.and(qFilter);
                } else {
                    filter = qFilter;
                }
            }
            qFilters.add(filter);
            // The order-by is replaced only when a show parameter exists; otherwise the event is
            // left untouched.
            e.setOrderBy("");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ExportLogUtils.checkData(args, this.getView(), this.getSelectedRows());
    }

    /**
     * 返回指定天数前的日期
     */
    private Date addDateFilter(int limitDate) {
        // Goes back the given number of days from today and takes the start of that day in the
        // system default zone; any exception is logged and null is returned.
        try {
            LocalDate today = LocalDate.now();
            LocalDate nDaysAgo = today.minusDays(limitDate);
            Instant instant = nDaysAgo.atStartOfDay(ZoneId.systemDefault()).toInstant();
            return Date.from(instant);
        } catch (Exception e) {
            logger.error(e);
        }
        return null;
    }

    /**
     *  加载扩展端到缓存
     */
    protected static void initClient() {
        clientType = SessionComUtil.getClients("CLIENT_TYPE");
        thirdAppType = SessionComUtil.getClients("THIRD_APP_TYPE");
    }

    /**
     * 取客户端和第三方在当前语言下的值
     *
     * @param client
     * @return String
     */
    public static String getExtendClientName(Map<String, String> client) {
        // A client map is keyed by language name, so the value for the current request's language
        // is returned, or null when the map or that entry is missing.
        if (null != client) {
            return client.get(RequestContext.get().getLang().name());
        }
        return null;
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 替换列表数据数据源对象
        args.setListDataProvider(new LoginLogListDataProvider(this.getView()));
    }
}
