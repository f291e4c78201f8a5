// Stand-in of the host platform: arguments of a list filter container init (its common filter columns by field).
package kd.bos.form.events;

import java.util.Map;

public class FilterContainerInitArgs {
    private final Map<String, Object> filterColumns;

    public FilterContainerInitArgs(Map<String, Object> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public Object getFilterColumn(String fieldName) {
        return filterColumns.get(fieldName);
    }
}
