// Stand-in of the host platform: the list control: rows of an entity under its filters, selected and focused rows, hyperlinks.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BillList extends Control {
    private String entityNumber;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<QFilter> filters = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private List<Map<String, Object>> shown = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow focus;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public FilterParameter getFilterParameter() {
        FilterParameter p = new FilterParameter();
        p.getQFilters().addAll(filters);
        return p;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected);
    }

    public ListSelectedRow getFocusRow() {
        return focus;
    }

    /** The rows as read (after beforePackageData). */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The rows as shown: column key -> packaged value. */
    public List<Map<String, Object>> getShownRows() {
        return shown;
    }

    /** Reads the rows: the show parameter's filters (kept for getFilterParameter) and those of the set-filter listeners; keeps the selection. */
    public void bind() {
        SetFilterEvent e = new SetFilterEvent();
        for (SetFilterListener l : setFilterListeners) {
            l.setFilter(e);
        }
        filters.clear();
        FormShowParameter p = view.getFormShowParameter();
        if (p instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) p).getListFilterParameter().getQFilters());
        }
        List<QFilter> all = new ArrayList<>(filters);
        all.addAll(e.getCustomQFilters());
        // Unlike the platform's list, which pages its query against the database, this stub reads
        // every matching row at once through Store.query and orders them with Store.sort.
        List<DynamicObject> read = Store.query(entityNumber, all.toArray(new QFilter[0]));
        Store.sort(read, e.getOrderBy());
        rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityNumber));
        rows.addAll(read);
        if (view instanceof ListView) {
            shown = ((ListView) view).packageData(rows);
        } else {
            shown = new ArrayList<>();
            for (DynamicObject r : rows) {
                Map<String, Object> cells = new LinkedHashMap<>();
                r.valueNames().forEach(k -> cells.put(k, r.get(k)));
                shown.add(cells);
            }
        }
        List<Object> pks = new ArrayList<>();
        selected.forEach(s -> pks.add(s.getPrimaryKeyValue()));
        Object focusPk = focus == null ? null : focus.getPrimaryKeyValue();
        selected.clear();
        focus = null;
        for (int i = 0; i < rows.size(); i++) {
            if (pks.contains(rows.get(i).getPkValue())) {
                selected.add(row(i));
            }
            if (rows.get(i).getPkValue().equals(focusPk)) {
                focus = row(i);
            }
        }
    }

    private ListSelectedRow row(int i) {
        DynamicObject r = rows.get(i);
        String billNo = r.containsProperty("billno") ? r.getString("billno")
                : r.containsProperty("number") ? r.getString("number") : null;
        return new ListSelectedRow(r.getPkValue(), billNo);
    }

    /** Selects rows by index; the last one gets the focus. */
    public void select(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(row(i));
        }
        focus = indexes.length == 0 ? null : row(indexes[indexes.length - 1]);
    }

    /** A hyperlink cell clicked: the row is selected and focused, the listeners hear of it, then the list's own handling. */
    public void link(String fieldName, int index) {
        select(index);
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, fieldName, index, focus);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(e);
        }
        if (view instanceof ListView) {
            ((ListView) view).afterHyperLink(e);
        }
    }
}
