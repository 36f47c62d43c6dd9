/*
 * Lets a list page create the current month's Elasticsearch index for operation logs when no index
 * is configured, and records that index in the log index table. initialize hides the init button,
 * then shows it only when the page-cached ES config has no "index" key. Clicking the button runs
 * initEsIndex. initEsIndex reads the tenant ES properties and checks that the index template names
 * the current tenant and account. It then builds the index name, creates the index and inserts a
 * row tagged with the strategy from getCurrentStrategy. Any exception is logged and shown as a tip
 * instead of reaching the caller.
 */
package kd.bos.log.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.id.ID;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.log.utils.EsSearchPluginCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;

/**
 * 上机操作日志ES索引列表界面插件
 */
public class LogIndexListPlugin extends AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(LogIndexListPlugin.class);

	/**
	 * One key drives both the button's visibility in checkButtonInitStatus and the click dispatch
	 * in itemClick.
	 */
	private static final String BUTTON_INIT = "inites";

    @Override
    public void initialize() {
        super.initialize();
		// 初始化按钮，按钮状态
		checkButtonInitStatus();
    }
    
    @Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Item keys other than BUTTON_INIT are ignored.
		switch (evt.getItemKey()) {
		case BUTTON_INIT:
			try {
				// The list is refreshed so a new t_log_index row appears; the refresh also runs
				// when initEsIndex returned early after showing a tip.
				initEsIndex();
				((ListView)getView()).refresh();
			} catch (Exception e) {
				// Failures from reading config, creating the index or inserting the row all end
				// here.
				logger.error("上机操作日志ES索引初始化异常", e);
				getView().showTipNotification(
						ResManager.loadKDString("操作日志ES索引初始化异常，请联系管理员处理。", "LogIndexListPlugin_3", "bos-log-formplugin", new Object[0]));
				return;
			}
			break;
		default:
			break;
		}
	}
    
    /**
	 * ES索引初始化
	 * 
	 * @throws Exception
	 */
	private void initEsIndex() throws Exception {

		JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
		if (properties == null) {
			getView().showTipNotification(
					ResManager.loadKDString("操作日志ES配置为空，请联系管理员处理。", "LogIndexListPlugin_0", "bos-log-formplugin", new Object[0]));
			return;
		}
		// The template is lowercased, and the tenant and account ids below are lowercased too, so
		// the contains checks ignore case.
		String indexTep = properties.getString("indexTep").toLowerCase();
		LocalDate now = LocalDate.now();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");
		// The month string has the form yyyy-MM and replaces the wildcard in the template.
		String time = now.format(formatter);
		String tenantId = RequestContext.get().getTenantId().toLowerCase();
		String accountId = RequestContext.get().getAccountId().toLowerCase();
		// These are plain substring checks, so each id may appear anywhere in the template.
		boolean tenantIdCheck = indexTep.contains(tenantId);
		boolean accountIdCheck = indexTep.contains(accountId);
		// Both ids must be present; otherwise no index is created and a mismatch tip is shown.
		if (tenantIdCheck && accountIdCheck) {
			// 创建索引
			String createIndex = indexTep.replace("*", time) + "-1";
			logger.info("脚本升级上机操作日志ES索引创建升级，创建索引为：" + createIndex);
			ElasticsearchService service = ElasticsearchService.getInstance();
			boolean result = service.createIndex(createIndex);

			// A false result from createIndex stops before any row is written, so the table only
			// lists indexes that were created.
			if (!result) {
				getView().showTipNotification(
						ResManager.loadKDString("操作日志ES索引创建失败，请联系管理员处理。", "LogIndexListPlugin_2", "bos-log-formplugin", new Object[0]));
				return;
			} else {
				long id = ID.genLongId();
				// 回写索引表
				String sql = "insert into t_log_index (fid,fname,fcreatetime,fstatus,fstrategy) values (?,?,?,?,?)";
				// The row stores a generated id, the index name, the current time, status "1" and
				// the strategy value.
				Object[] record = { id, createIndex, new Date(System.currentTimeMillis()), "1",
						getCurrentStrategy().getValue() };
				DB.execute(DBRoute.log, sql, record);
			}

		} else {
			getView().showTipNotification(ResManager.loadKDString("操作日志ES配置索引模板的租户ID和数据中心ID与当前环境不一致，请联系管理员处理。",
					"LogIndexListPlugin_1", "bos-log-formplugin", new Object[0]));
			return;
		}
	}
	
	/**
	 * 获取当前索引策略
	 */
	private static StrategyEnum getCurrentStrategy() {

		// The strategy comes from which keys exist: both "time" and "capacity" give
		// TIMEWITHCAPACITY, only one gives TIME or CAPACITY, and none or null properties give
		// NO_ONE.
		JSONObject properties = EsPropertiesUtils.getTenantEsIndexStrategy();
		StrategyEnum strategy = StrategyEnum.NO_ONE;
		if (properties != null) {
			if (properties.containsKey("time") && properties.containsKey("capacity")) {
				strategy = StrategyEnum.TIMEWITHCAPACITY;
			} else if (properties.containsKey("time")) {
				strategy = StrategyEnum.TIME;
			} else if (properties.containsKey("capacity")) {
				strategy = StrategyEnum.CAPACITY;
			}
		}
		return strategy;
	}
	
	/**
	 * 初始化按钮，按钮状态
	 */
	private void checkButtonInitStatus() {
		// 初始话，创建按钮置为不可见
		getView().setVisible(false, BUTTON_INIT);
		// 未配置索引时，创建按钮置为可见
		Properties config = EsSearchPluginCacheUtils.buildEsConfig(getPageCache());
		// A null config keeps the button hidden; only a present config without "index" reveals it.
		if (config != null && !config.containsKey("index")) {
			getView().setVisible(true, BUTTON_INIT);
		}
	}


}
