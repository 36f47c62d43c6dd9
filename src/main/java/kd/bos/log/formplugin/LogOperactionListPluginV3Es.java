/*
 * Keeps the operation-log list on an Elasticsearch data source whenever EsSearchPluginCacheUtils
 * can build an ES config from the page cache; without one every hook returns at once and the list
 * behaves as before. initialize swaps in EsListDataProvider and resets the cached paging state
 * when the page size changes or a search runs. afterCreateNewData does the same reset, restyles
 * the pager, hides two controls and applies the archive log setting once. initOperateOption hands
 * LogOperactionListPluginV3 a single-record loader backed by the same ES provider. The static
 * isArchive map is shared by every instance and holds a flag per tenant: none (never applied),
 * true (applied) and false (config changed, apply again).
 */
package kd.bos.log.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.service.ArchiveLogSettingService;
import kd.bos.log.service.LogSettingService;
import kd.bos.log.service.dto.LogSetting;
import kd.bos.log.utils.EsSearchPluginCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.ConfigurationUtil;

/**
 * 
 * <p>Title: LogOperactionListPluginV3Es</p>
 * <p>Description: 基于ES的列表插件</p>
 */
public class LogOperactionListPluginV3Es extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(LogOperactionListPluginV3Es.class);


    //1. 判断是否部署了es，true/false
    //2. 切换插件 billlistap
    //3. 切换自定义分页栏
    private static final Map<String, Boolean> isArchive = new ConcurrentHashMap<>();

    /**
     * ES counts as deployed exactly when buildEsConfig returns non-null Properties, and each
     * public hook checks this before doing anything.
     */
    private boolean isDeployEs() {
        return EsSearchPluginCacheUtils.buildEsConfig(getPageCache()) != null;
    }

    @Override
    public void initialize() {
        if (!isDeployEs()) {
            return;
        }
        BillList billList = this.getView().getControl("billlistap");
        // Swapping the provider at creation time routes all list loading, including paging,
        // through EsListDataProvider.
        billList.addCreateListDataProviderListener(beforeCreateListDataProviderArgs -> {
            // 获取列表数据数据源对象
            ListDataProvider listDataProvider = new EsListDataProvider(this.getView());
            // 替换列表数据数据源对象
            beforeCreateListDataProviderArgs.setListDataProvider(listDataProvider);
        });

        billList.addPagerClickListener(pagerClickEvent -> {
            IListDataProvider provider = billList.getListModel().getProvider();
            if (provider instanceof EsListDataProvider) {
                AbstractGrid.GridState entryState = billList.getEntryState();
                Integer statePageRows = entryState.getPageRows();
                int pageRows = pagerClickEvent.getPageRows();
                // A new rows-per-page value invalidates the cached paging position, so it restarts
                // from Step.INIT; page turns at the same size keep the cached state.
                if (pageRows != statePageRows) {
                    resetInitEsEnv();
                }
            }
        });

        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // A new search must also start paging from the first page.
        filterContainer.addAfterSearchClickListener(evt -> resetInitEsEnv());

    }

    public void afterCreateNewData(EventObject e) {
        if (!isDeployEs()) {
            return;
        }
        resetInitEsEnv();

        JSONObject json = new JSONObject();
        // The style hides the first and last pagination action items and blocks typing in the
        // current-page input; the JSON is Base64-encoded before being set as the list's custom
        // style.
        json.put("content", "$ .kd-pagination-action li:first-child{display:none;} $ .kd-pagination-action li:last-child{display:none;} .kd-pagination-current input{pointer-events:none;}");
        String style = Base64.getEncoder().encodeToString(json.toJSONString().getBytes(Charset.defaultCharset()));
        BillList billList = this.getControl("billlistap");
        billList.setCustomeStyles(style);
        // Pushing the rebuilt metadata makes the client apply the new style to the
        // already-rendered list.
        this.getView().updateControlMetadata(billList.getKey(), createClientConfig(billList));
        this.getView().setVisible(Boolean.FALSE, new String[]{"logarchive", "history_operation_log"});

        //监听配置
        String tenantId = RequestContext.get().getTenantId();
        if (isArchive.putIfAbsent(tenantId, false) == null) {
            // Registered only while the tenant has no flag yet, so only its first run adds the
            // listener, keyed on that tenant; any change to its config sets its flag to false, and
            // the next afterCreateNewData applies the archive setting again.
            ConfigurationUtil.observeString(String.format("mc.tenant.%s.data", tenantId), null, configValue -> {
                logger.info("监听到ES日志配置发生变更，修改isArchive = false");
                isArchive.put(tenantId, false);
            });
        }

        addArchiveTask();
    }


    public void initOperateOption(InitOperateOptionEventArgs e) {
        if (!isDeployEs()) {
            return;
        }
        FormViewPluginProxy service = this.getView().getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugIns = service.getPlugIns();
        for (IFormPlugin formPlugin : plugIns) {
            if (formPlugin instanceof LogOperactionListPluginV3) {
                LogOperactionListPluginV3 v3Plugin = (LogOperactionListPluginV3) formPlugin;
                // The V3 plugin then loads one record by primary key from ES; a fresh provider is
                // built for each lookup.
                v3Plugin.registerQuerySingle(pkVal -> new EsListDataProvider(this.getView()).loadSingle(pkVal));
            }
        }
    }

    /**
     * Puts the cached page index back to Step.INIT and re-initialises the search-after value in
     * the page cache; used on new data, page-size change and search.
     */
    private void resetInitEsEnv() {
        EsSearchPluginCacheUtils.updatePageIndex(this.getView().getPageCache(), EsSearchPluginCacheUtils.Step.INIT);
        EsSearchPluginCacheUtils.initSearchAfterToCache(this.getView().getPageCache());
    }

    /**
     * Builds the small metadata map that updateControlMetadata receives: the lowercased control
     * key as id, the custom styles when present, and gr fixed at 1.
     */
    private Map<String, Object> createClientConfig(Container container) {
        Map<String, Object> ctl = new HashMap<>();
        if (container.getKey() != null) {
            ctl.put("id", container.getKey().toLowerCase());
        }

        if (container.getCustomeStyles() != null) {
            ctl.put("cstyles", container.getCustomeStyles());
        }

        ctl.put("gr", 1);
        return ctl;
    }

    /**
     * Static and synchronized so concurrent forms apply the setting only once; once it succeeds,
     * the tenant's flag is true and later calls return at once until the config listener sets it
     * to false.
     * The setting sets status "true", day -1 and table t_log_app_archive_v3.
     */
    private synchronized static void addArchiveTask() {
        String tenantId = RequestContext.get().getTenantId();
        if (Boolean.TRUE.equals(isArchive.get(tenantId))) {
            return;
        }
        logger.info("对DB日志做归档。");
        LogSettingService logSettingService = new ArchiveLogSettingService();
        LogSetting logSetting = new LogSetting();
        logSetting.setStatus("true");
        logSetting.setDay(-1);
        logSetting.setTableName("t_log_app_archive_v3");
        logSettingService.updateLogSetting(logSetting);
        isArchive.put(tenantId, true);
    }
}
