// Stand-in for the host platform: a list's view. Besides the form view's part it holds the list control
// "billlistap" and the filter container "filtercontainerap", loads a page through the data provider
// (set by beforeCreateListDataProvider and the list's listeners, the last one set winning), firing
// setFilter before and packageData for each cell after, and keeps the page's cells and the total.
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final JSONObject form;
    private final BillList billList = new BillList("billlistap");
    private final FilterContainer filterContainer = new FilterContainer("filtercontainerap");
    private List<QFilter> searchFilters = new ArrayList<>();
    private List<Map<String, Object>> rows = new ArrayList<>();
    private int total;

    public ListView(FormShowParameter parameter, IFormView mainView, JSONObject form) {
        super(parameter, mainView, form);
        this.form = form;
        controls.put(billList.getKey(), billList);
        controls.put(filterContainer.getKey(), filterContainer);
        for (String field : form.getString("fastFilters").split(",")) {
            filterContainer.getFastFilterColumns().add(new FilterColumn(field));
        }
    }

    @Override
    public String getBillFormId() {
        return form.getString("entity");
    }

    /** Opens the list as a form, then loads its first page. */
    @Override
    public void open() {
        super.open();
        refresh();
    }

    @Override
    protected void initFilterContainer() {
        fireList(plugin -> plugin.filterContainerInit(new FilterContainerInitArgs(filterContainer.getFastFilterColumns())));
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        });
    }

    /** Loads the current page again. */
    public void refresh() {
        if (billList.getListModel().getProvider() == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
            fireList(plugin -> plugin.beforeCreateListDataProvider(args));
            billList.getCreateListDataProviderListeners().forEach(listener -> listener.accept(args));
            billList.setProvider(args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider());
        }
        ListDataProvider provider = (ListDataProvider) billList.getListModel().getProvider();
        SetFilterEvent event = new SetFilterEvent(new ArrayList<>(searchFilters), billList.getOrderBy());
        fireList(plugin -> plugin.setFilter(event));
        String columns = form.getString("columns");
        provider.setQueryBuilder(new QueryBuilder(EntityMetadataCache.getDataEntityType(getBillFormId()), columns,
                event.getQFilters().stream().filter(Objects::nonNull).toArray(QFilter[]::new), event.getOrderBy()));
        AbstractGrid.GridState state = billList.getEntryState();
        DynamicObjectCollection data = provider.getData((state.getCurrentPageIndex() - 1) * state.getPageRows(), state.getPageRows());
        total = provider.getBillDataCount();
        rows = new ArrayList<>();
        for (DynamicObject row : data == null ? new ArrayList<DynamicObject>() : data) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (String key : columns.split(",")) {
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(key), row, row.get(key));
                fireList(plugin -> plugin.packageData(cell));
                cells.put(key, cell.getFormatValue());
            }
            rows.add(cells);
        }
    }

    /** The pager: its listeners hear the page rows asked for, then the page loads, at most the list's page size. */
    public void page(int index, int pageRows) {
        billList.getPagerClickListeners().forEach(listener -> listener.accept(new BillList.PagerClickEvent(pageRows)));
        billList.getEntryState().setPageRows(Math.min(pageRows, billList.getMaxPageSize()));
        billList.getEntryState().setCurrentPageIndex(index);
        refresh();
    }

    /** The filter container's search: its listeners hear it, then the first page loads with the filters. */
    public void search(List<QFilter> filters) {
        searchFilters = filters;
        filterContainer.getAfterSearchClickListeners().forEach(listener -> listener.accept(new EventObject(filterContainer)));
        billList.getEntryState().setCurrentPageIndex(1);
        refresh();
    }

    public void select(Object... primaryKeys) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object primaryKey : primaryKeys) {
            selected.add(new ListSelectedRow(primaryKey));
        }
        billList.setSelectedRows(selected);
    }

    /** A chat event; true where a plugin cancelled it. */
    public boolean chat() {
        ChatEvent event = new ChatEvent();
        fireList(plugin -> plugin.chat(event));
        return event.isCancel();
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public int getTotal() {
        return total;
    }
}
