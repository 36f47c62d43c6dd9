// Stand-in for the host platform: the event that sets the list's filter container up.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> fastFilterColumns) {
        this.fastFilterColumns = fastFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
