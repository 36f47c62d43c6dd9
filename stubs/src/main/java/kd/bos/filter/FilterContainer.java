// Stand-in for the host platform: the list's filter container; its fast filter columns and search listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();
    private final List<Consumer<EventObject>> afterSearchClickListeners = new ArrayList<>();

    public FilterContainer(String key) {
        super(key);
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public List<Consumer<EventObject>> getAfterSearchClickListeners() {
        return afterSearchClickListeners;
    }

    public void addAfterSearchClickListener(Consumer<EventObject> listener) {
        afterSearchClickListeners.add(listener);
    }
}
