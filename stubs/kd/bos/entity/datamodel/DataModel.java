// Stand-in of the host platform: data model of a form over its entity's metadata (values, entries, focus rows, change events).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.stub.Store;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initDepth;
    private boolean changed;
    private BiConsumer<String, int[]> rowsDeleted = (entry, rows) -> { };

    public DataModel(MainEntityType type, List<? extends IDataModelChangeListener> listeners) {
        this.type = type;
        this.listeners.addAll(listeners);
    }

    /** Told of deleted entry rows (null = all), so the view's grid drops them from its selection (stand-in extra). */
    public void setRowsDeleted(BiConsumer<String, int[]> rowsDeleted) {
        this.rowsDeleted = rowsDeleted;
    }

    /** A new object with the metadata's defaults. */
    public void createNewData() {
        data = type.createInstance();
        currentRows.clear();
    }

    /** Loads the stored row of the pk; false when there is none. */
    public boolean loadData(Object pk) {
        DynamicObject d = Store.find(type.getName(), pk);
        if (d != null) {
            data = d;
            currentRows.clear();
        }
        return d != null;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    private String entryOf(String key) {
        IDataEntityProperty p = type.getAllFields().get(key);
        return p != null && p.getParent() instanceof EntryType ? p.getParent().getName() : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    /** Sets the value (converted to the field's type) and, when it changed, tells the listeners. */
    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryEntity(entry).get(row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        changed = true;
        if (initDepth > 0 || Objects.equals(old, now)) {
            return;
        }
        IDataEntityProperty p = type.getAllFields().get(key);
        PropertyChangedArgs e = new PropertyChangedArgs(p != null ? p : new DynamicProperty(key, "text"),
                new ChangeData[] {new ChangeData(entry == null ? 0 : row, target, old, now)});
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(e);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryRowCount(entry);
        return size == 0 ? -1 : Math.min(currentRows.getOrDefault(entry, 0), size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /**
     * Adds the row without telling any listener, whereas the platform's data model raises row
     * events (such as afterAddRow) to its listeners when an entry row is added.
     */
    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        currentRows.put(entry, rows.size() - 1);
        changed = true;
        return rows.size() - 1;
    }

    @Override
    public void batchCreateNewEntryRow(String entry, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entry);
        }
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        // Removes rows without telling any listener, whereas the platform's data model raises row
        // events (such as afterDeleteRow) to its listeners when entry rows are deleted.
        DynamicObjectCollection entryRows = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entryRows.size()) {
                entryRows.remove(sorted[i]);
            }
        }
        for (int i = 0; i < entryRows.size(); i++) {
            entryRows.get(i).set("seq", i + 1);
        }
        changed = true;
        rowsDeleted.accept(entry, sorted);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
        changed = true;
        rowsDeleted.accept(entry, null);
    }
}
