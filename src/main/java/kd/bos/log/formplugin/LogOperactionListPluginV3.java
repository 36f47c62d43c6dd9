/*
 * Drives the operation-log list page. It orders rows by optime descending and caps the page size.
 * Outside zh-CN it swaps in DBListDataProvider and drops the "opname" quick filter. Query filters
 * pass through a lazily built LogOpearteListColumnHelper, which limits the optime range and turns
 * keyword full-text search into prefix search; the same helper fills blank user, app, object and
 * org cells with anonymous labels. The viewdetail operation loads description fields through the
 * replaceable querySingle function and shows them in a modal form. exportlist is checked by
 * ExportLogUtils, and archive operations and the history button open other pages.
 */
package kd.bos.log.formplugin;

import com.tongtech.backport.java.util.Collections;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.service.LogSaveService;
import kd.bos.log.utils.ExportLogUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.InitailVersionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.TimeFilterLimitUtils;

public class LogOperactionListPluginV3 extends AbstractListPlugin {
	private static Log logger = LogFactory.getLog(LogOperactionListPluginV3.class);
	private TimeFilterLimitUtils timeFilterLimitUtils = new TimeFilterLimitUtils();
	/**
	 * 处理列字段的值过滤等
	 */
	private LogOpearteListColumnHelper listColumnHelper;
	/**
	 * These labels are loaded once per plugin instance and become placeholder text for blank name
	 * columns.
	 */
	private String anonymousUser = ResManager.loadKDString("匿名用户", "LogOperactionListPluginV3_0", "bos-log-formplugin", new Object[0]);
	private String anonymousApp = ResManager.loadKDString("空应用", "LogOperactionListPluginV3_1", "bos-log-formplugin", new Object[0]);
	private String anonymousObj = ResManager.loadKDString("空对象", "LogOperactionListPluginV3_2", "bos-log-formplugin", new Object[0]);
	private String anonymousOrg = ResManager.loadKDString("匿名组织", "LogOperactionListPluginV3_3", "bos-log-formplugin", new Object[0]);

	/**
	 * The helper is built on first use and reused, so setFilter and packageData share the same
	 * items.
	 */
	private LogOpearteListColumnHelper getListColumnHelper() {
		if (listColumnHelper != null) {
			return listColumnHelper;
		}
		listColumnHelper = new LogOpearteListColumnHelper();
		listColumnHelper.addColumnItem(new LogOpearteListColumnHelper.ColumnItem("optime", (qFilter, propName, searchValue) -> {
			// If the optime range check fails, a KDBizException is thrown whose message puts 3
			// into the month limit.
			if (!TimeFilterLimitUtils.check(Collections.singletonList(qFilter), Collections.singletonList("optime"))) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("操作时间查询范围不能超过%d个月。", "LogOperactionListPlugin_0", "bos-log-formplugin",
								new Object[0]),
						3));
			}
			// 检查完不加任何过滤
			return false;
		}));
		listColumnHelper.addColumnItem(new LogOpearteListColumnHelper.ColumnItem("user.name", anonymousUser));
		listColumnHelper.addColumnItem(new LogOpearteListColumnHelper.ColumnItem("bizapp.name", anonymousApp));
		listColumnHelper.addColumnItem(new LogOpearteListColumnHelper.ColumnItem("bizobj.name", anonymousObj));
		listColumnHelper.addColumnItem(new LogOpearteListColumnHelper.ColumnItem("org.name", anonymousOrg));

		// The prefix hook ignores propName, so this combined name only labels the item.
		listColumnHelper.addColumnItem(new LogOpearteListColumnHelper.ColumnItem("keyword,opname",
				new LogOpearteListColumnHelper.FastSearchFilter()));

		return listColumnHelper;
	}

	private static String[] queryKeys = { "opkey", "opproj", "opres" };

	/**
	 * 只限制优化查询操作日志列表
	 * 
	 * @param e
	 */
	public void setFilter(SetFilterEvent e) {

		List<QFilter> qFilters = e.getQFilters();
		// A null or empty filter list skips validation and reordering.
		if (qFilters == null || qFilters.isEmpty()) {
			return;
		}

		for (QFilter qFilter : qFilters) {
			this.getListColumnHelper().handFilter(qFilter);
		}

		// 将操作时间的filter放到第一个
		if (qFilters.size() > 1) {
			QFilter qFilter = qFilters.get(0);
			for (int i = 0; i < qFilters.size(); i++) {
				QFilter filter = qFilters.get(i);
				if ("optime".equals(filter.getProperty())) {
					qFilters.set(0, filter);
					qFilters.set(i, qFilter);
					break;
				}
			}
		}
	}

	@Override
	public void initialize() {
		BillList billList = this.getView().getControl("billlistap");
		billList.setOrderBy("optime desc");
		// Outside a zh-CN environment, list data comes from DBListDataProvider instead of the
		// default provider.
		if (!DBListDataProvider.isZHCNEnv()) {
			billList.addCreateListDataProviderListener(beforeCreateListDataProviderArgs -> {
				beforeCreateListDataProviderArgs.setListDataProvider(new DBListDataProvider());
			});
		}
	}

	public void afterCreateNewData(EventObject e) {
		// 检测当前环境状态，如果是初始化状态，查询历史操作日志页面隐藏。
		InitailVersionService service = ServiceFactory.getService(InitailVersionService.class);
		boolean initailVersion = service.isInitailVersion(7);
		if(initailVersion){
			//隐藏查询历史操作
			this.getView().setVisible(false,"history_operation_log");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//设置限制最大数据数量
		BillList billlistap = this.getControl("billlistap");
		// Each page can hold at most 100 rows.
		billlistap.setMaxPageSize(100);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (!(args.getSource() instanceof FormOperate)) {
			return;
		}
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("viewdetail".equals(operateKey)) {
			// get selected object's content, show with a modal dialog
			BillList billList = this.getView().getControl("billlistap");

			// The dialog is set up with empty content first, so every early return below still
			// opens it, just with blank content.
			String opDesc = "";
			FormShowParameter formShowParameter = new FormShowParameter();
			OpenStyle style = new OpenStyle();
			style.setShowType(ShowType.Modal);
			formShowParameter.setOpenStyle(style);
			formShowParameter.setFormId("bos_log_operation_detail");
			formShowParameter.setCaption(ResManager.loadKDString("操作描述", "LogOperactionListPluginV3_4", "bos-log-formplugin", new Object[0]));
			formShowParameter.setCustomParam("content", opDesc);

			ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
			if (currentSelectedRowInfo == null) {
				getView().showForm(formShowParameter);
				return;
			}

			Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
			if (primaryKeyValue == null) {
				getView().showForm(formShowParameter);
				return;
			}

			String billListEntityId = ((IListView) getView()).getBillFormId();
			if (StringUtils.isBlank(billListEntityId)) {
				getView().showForm(formShowParameter);
				return;
			}

			// Goes through querySingle, which registerQuerySingle can replace.
			DynamicObject dynamicObject = this.querySingle.apply(String.valueOf(primaryKeyValue));

			if (dynamicObject == null) {
				getView().showForm(formShowParameter);
				return;
			}

			// valueOf turns null or blank fields into empty strings before the display text is
			// built.
			opDesc = valueOf(dynamicObject.get("opdesc"));
			String opDescProj = valueOf(dynamicObject.get("opdescproj"));
			String opDescRes = valueOf(dynamicObject.get("opdescres"));
			String opDescArgs = valueOf(dynamicObject.get("opdescargs"));

			opDesc = LogSaveService.getOpDisplayDesc(Lang.get(), opDesc, opDescProj, opDescRes, opDescArgs);

			formShowParameter.setCustomParam("content", opDesc);
			getView().showForm(formShowParameter);
			// Cancels the standard operation, but only on this full path; the early returns leave
			// it uncancelled.
			args.setCancel(true);
		} else if ("exportlist".equals(operateKey)) {
			// The export check gets the operation args, the view and the selected rows.
			ExportLogUtils.checkData(args, this.getView(), this.getSelectedRows());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		if (!(args.getSource() instanceof FormOperate)) {
			return;
		}
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Operation keys match case-insensitively here, unlike the exact matches in
		// beforeDoOperation.
		if ("logarchive".equalsIgnoreCase(operateKey)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_log_etl_page");
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.getOpenStyle().setTargetKey("");
			parameter.setCaption(ResManager.loadKDString("上机操作日志归档设置", "LogOperactionListPlugin_10", "bos-log-formplugin", new Object[0]));
			this.getView().showForm(parameter);

		} else if ("archive_search".equalsIgnoreCase(operateKey)) {
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId("bos_log_archive_v3");
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.getOpenStyle().setTargetKey("");
			parameter.setCaption(ResManager.loadKDString("上机操作归档日志", "LogOperactionListPlugin_9", "bos-log-formplugin", new Object[0]));
			this.getView().showForm(parameter);
		}

	}

	/**
	 * Loads only the four description fields of the row whose id matches; returns null when the
	 * list has no bill form id.
	 */
	private Function<String, DynamicObject> querySingle = pkVal -> {
		String billListEntityId = ((IListView) getView()).getBillFormId();
		if (StringUtils.isBlank(billListEntityId)) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(billListEntityId,
				"opdesc,opdescproj,opdescres,opdescargs",
				new QFilter[] { new QFilter("id", "=", pkVal) });
	};

	public void registerQuerySingle(Function<String, DynamicObject> querySingle) {
		this.querySingle = querySingle;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("history_operation_log".equals(itemKey)) {
			openHistoryLog();
		}
	}

	/**
	 * 打开历史日志
	 */
	private void openHistoryLog() {
		ListShowParameter parameter = new ListShowParameter();
		String billFormId = "bos_log_operation_web";
		parameter.setBillFormId(billFormId);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		IFormView view = getView();
		if (view == null) {
			return;
		}
		IFormView mainView = view.getMainView();
		if (mainView == null) {
			view.showForm(parameter);
			return;
		}
		String mainPageId = mainView.getPageId();
		// The page id joins the form id and the main view's page id, so each main view reuses one
		// history tab.
		String formPageId = billFormId + mainPageId;
		parameter.setPageId(formPageId);
		// If that page is already open, it is activated and its actions are sent instead of
		// opening a second copy.
		IFormView formView = view.getViewNoPlugin(formPageId);
		if (formView != null) {
			formView.activate();
			view.sendFormAction(formView);
			return;
		}
		view.showForm(parameter);
	}

	public void chat(ChatEvent e) {
		// Chat events on this list are always cancelled.
		e.setCancel(true);
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
		if (!DBListDataProvider.isZHCNEnv()) {
			// Removing through the iterator lets the list change while it is being traversed.
			Iterator<FilterColumn> iterator = fastFilterColumns.iterator();
			while (iterator.hasNext()) {
				FilterColumn next = iterator.next();
				if ("opname".equals(next.getFieldName())) {
					iterator.remove();
				}
			}
		}
	}

	public void packageData(PackageDataEvent e) {
		// Fills blank name cells through the shared helper.
		this.getListColumnHelper().handColumnPackage(e);
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
	}

	/**
	 * Returns the value cast to String when it is not blank, otherwise an empty string.
	 */
	private static String valueOf(Object val) {
		if (StringUtils.isNotBlank(val)) {
			return (String) val;
		}
		return "";
	}

}
