// Stand-in of the host platform: a filter grid (its columns and the condition set in it).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.client.Host;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private final List<FilterGridF7ClickListener> f7Listeners = new ArrayList<>();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    /** What the user set in the grid. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    public void SetValue(FilterCondition condition) {
        state.filterCondition = condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void addFilterGridF7ClickEvents(FilterGridF7ClickListener listener) {
        f7Listeners.add(listener);
    }

    /** An F7 clicked in the grid; true when no listener cancelled. */
    public boolean f7Click() {
        FilterGridF7ClickEvent e = new FilterGridF7ClickEvent(this);
        for (FilterGridF7ClickListener l : f7Listeners) {
            l.filterGridF7Click(e);
        }
        return !e.isCancel();
    }

    /**
     * The entity number is ignored in this stub, while the platform's FilterGrid uses it to pick
     * the entity whose fields the grid offers.
     */
    public void setEntityNumber(String entityNumber) {
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        Host.effect("control data " + key + ": columns "
                + filterColumns.stream().map(c -> String.valueOf(c.get("fieldName"))).collect(Collectors.toList()));
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }
}
