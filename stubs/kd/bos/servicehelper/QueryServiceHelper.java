// Stand-in of the host platform: queries; rows are plain records named by the selected field texts.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    public static boolean exists(String entity, Object pk) {
        return Store.find(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    /**
     * Fields: "a, b.c, entry.f alias, x as y". A field through an entry gives one row per entry row
     * (head fields repeated); filters then apply to that row.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> cols = new ArrayList<>();
        for (String f : fields.split(",")) {
            String[] w = f.trim().split("\\s+");
            cols.add(new String[]{w[0], w[w.length - 1]});
        }
        List<DynamicObject> rows = new ArrayList<>();
        // Every query scans the whole table in memory and filters afterwards; the platform runs
        // the filters in the database.
        for (DynamicObject head : Store.rows(entity)) {
            String entry = entryOf(head, cols);
            DynamicObjectCollection entryRows = entry == null ? null : head.getDynamicObjectCollection(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                rows.add(head);
                continue;
            }
            for (DynamicObject r : entryRows) {
                DynamicObject joined = head.copy();
                DynamicObjectCollection one = new DynamicObjectCollection(entryRows.getDynamicObjectType());
                one.add(r);
                joined.set(entry, one);
                rows.add(joined);
            }
        }
        rows.removeIf(r -> !Store.test(r, filters));
        Store.sort(rows, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        rowType.setDynamic(true);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject r : rows) {
            DynamicObject out = new DynamicObject(rowType);
            for (String[] c : cols) {
                Object v = r.get(c[0]);
                out.set(c[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof ILocaleString ? v.toString() : v);
            }
            result.add(out);
        }
        return result;
    }

    private static String entryOf(DynamicObject head, List<String[]> cols) {
        for (String[] c : cols) {
            int dot = c[0].indexOf('.');
            if (dot > 0 && head.get(c[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return c[0].substring(0, dot);
            }
        }
        return null;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject r : query(entity, "id", filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(r.get("id"));
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, fields, filters, orderBy);
        Iterator<DynamicObject> cursor = rows.iterator();
        return new DataSet() {
            public boolean hasNext() {
                return cursor.hasNext();
            }

            public Row next() {
                return row(cursor.next());
            }

            public boolean isEmpty() {
                return rows.isEmpty();
            }

            // Does nothing here, since the rows are already in memory; a platform DataSet holds
            // query resources until close releases them.
            public void close() {
            }

            public Iterator<Row> iterator() {
                return rows.stream().map(QueryServiceHelper::row).iterator();
            }
        };
    }

    private static Row row(DynamicObject r) {
        return new Row() {
            public String getString(String field) {
                return r.getString(field);
            }
        };
    }
}
