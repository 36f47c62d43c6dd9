// Stand-in for the host platform: the list control: its order, page size and paging state, its data provider
// and the listeners that set it, its pager listeners and its selected rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public class BillList extends AbstractGrid {
    private final GridState entryState = new GridState();
    private final List<Consumer<BeforeCreateListDataProviderArgs>> createListDataProviderListeners = new ArrayList<>();
    private final List<Consumer<PagerClickEvent>> pagerClickListeners = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private IListDataProvider provider;
    private String orderBy;
    private int maxPageSize = Integer.MAX_VALUE;

    public BillList(String key) {
        super(key);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getMaxPageSize() {
        return maxPageSize;
    }

    public void setMaxPageSize(int maxPageSize) {
        this.maxPageSize = maxPageSize;
    }

    public List<Consumer<BeforeCreateListDataProviderArgs>> getCreateListDataProviderListeners() {
        return createListDataProviderListeners;
    }

    public void addCreateListDataProviderListener(Consumer<BeforeCreateListDataProviderArgs> listener) {
        createListDataProviderListeners.add(listener);
    }

    public List<Consumer<PagerClickEvent>> getPagerClickListeners() {
        return pagerClickListeners;
    }

    public void addPagerClickListener(Consumer<PagerClickEvent> listener) {
        pagerClickListeners.add(listener);
    }

    public ListModel getListModel() {
        return () -> provider;
    }

    public void setProvider(IListDataProvider provider) {
        this.provider = provider;
    }

    public GridState getEntryState() {
        return entryState;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public interface ListModel {
        IListDataProvider getProvider();
    }

    public static class PagerClickEvent {
        private final int pageRows;

        public PagerClickEvent(int pageRows) {
            this.pageRows = pageRows;
        }

        public int getPageRows() {
            return pageRows;
        }
    }
}
