// Stand-in of the host platform: the in-memory database, one table of DynamicObjects per entity.
package kd.bos.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Store {

    /**
     * All tables live in static maps for the life of the JVM, with no transactions or persistence,
     * and only clear empties them, unlike the platform's database.
     */
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long lastId = 1_000_000L;

    private Store() {
    }

    /** Loads rows: {"entity": [ {row}, ... ], ...}; a base-data value is the referenced pk (or an object). */
    public static void load(InputStream json) {
        try {
            Iterator<Map.Entry<String, JsonNode>> it = new ObjectMapper().readTree(json).fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(e.getKey());
                for (JsonNode row : e.getValue()) {
                    save(fromJson(type, row));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads a data file from the classpath, else from the file system. */
    public static void load(String resourceOrPath) {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(resourceOrPath)) {
            if (in != null) {
                load(in);
                return;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (InputStream in = new FileInputStream(resourceOrPath)) {
            load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JsonNode node) {
        DynamicObject d = type.createInstance();
        node.fields().forEachRemaining(e -> {
            String k = e.getKey();
            JsonNode v = e.getValue();
            DynamicProperty p = type.getProperty(k);
            if (v.isArray() && (p instanceof EntryProp || p == null && (v.isEmpty() || v.get(0).isObject()))) {
                DynamicObjectType rowType = p instanceof EntryProp ? ((EntryProp) p).getItemType() : dynamicType(k);
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
                v.forEach(r -> rows.add(fromJson(rowType, r)));
                d.set(k, rows);
            } else if (v.isObject()) {
                d.set(k, fromJson(p instanceof BasedataProp
                        ? EntityMetadataCache.getDataEntityType(((BasedataProp) p).getRef()) : dynamicType(k), v));
            } else if (v.isArray()) {
                List<Object> l = new ArrayList<>();
                v.forEach(x -> l.add(scalar(x)));
                d.set(k, l);
            } else {
                d.set(k, scalar(v));
            }
        });
        return d;
    }

    private static DynamicObjectType dynamicType(String name) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.setDynamic(true);
        return t;
    }

    private static Object scalar(JsonNode v) {
        if (v.isNull()) {
            return null;
        }
        if (v.isBoolean()) {
            return v.booleanValue();
        }
        if (v.isIntegralNumber()) {
            return v.longValue();
        }
        return v.isNumber() ? v.decimalValue() : v.asText();
    }

    public static void clear() {
        TABLES.clear();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object pk(String entity, Object pk) {
        return EntityMetadataCache.getDataEntityType(entity).toPk(pk);
    }

    /** Copies of every row of the entity, in insertion order. */
    public static List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        table(entity).values().forEach(r -> rows.add(fresh(r)));
        return rows;
    }

    /** A copy of the row with this pk, or null. */
    public static DynamicObject find(String entity, Object pk) {
        DynamicObject r = ref(entity, pk);
        return r == null ? null : fresh(r);
    }

    /** The stored row itself (for references; not to be changed), or null. */
    public static DynamicObject ref(String entity, Object pk) {
        Map<Object, DynamicObject> t = TABLES.get(entity);
        return t == null ? null : t.get(pk(entity, pk));
    }

    /** A copy whose references point at the rows now stored. */
    private static DynamicObject fresh(DynamicObject stored) {
        DynamicObject c = stored.copy();
        relink(c);
        return c;
    }

    private static void relink(DynamicObject d) {
        for (String name : new ArrayList<>(d.valueNames())) {
            Object v = d.get(name);
            if (v instanceof DynamicObject) {
                DynamicObject r = (DynamicObject) v;
                Map<Object, DynamicObject> t = TABLES.get(r.getDataEntityType().getName());
                Object now = t == null ? null : t.get(r.getDataEntityType().toPk(r.getPkValue()));
                if (now != null) {
                    d.set(name, now);
                }
            } else if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::relink);
            }
        }
    }

    /** Writes a copy of the object; a pk of 0/null gets a new id, so do entry rows (their seq is renumbered). */
    public static void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        assignIds(obj);
        table(type.getName()).put(type.toPk(obj.getPkValue()), obj.copy());
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0) {
            obj.set("id", nextId());
        }
        for (String name : new ArrayList<>(obj.valueNames())) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    public static boolean delete(String entity, Object pk) {
        return table(entity).remove(pk(entity, pk)) != null;
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    /** Copies of the rows passing every filter (null filters are skipped). */
    public static List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> rows = rows(entity);
        rows.removeIf(r -> !test(r, filters));
        return rows;
    }

    /** Whether the row passes every filter (null filters are skipped). */
    public static boolean test(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Sorts rows by an order-by text such as "masterid desc,executeversion desc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> c = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> compare(a.get(w[0]), b.get(w[0]));
            c = c.thenComparing(w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? one.reversed() : one);
        }
        rows.sort(c);
    }

    /** The comparable form of a value: a reference's pk, a text's string, 1/0 for a boolean, a date's time. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v instanceof Date ? ((Date) v).getTime() : v;
    }

    /** Compares two values as numbers when both are numeric, else as text; null equals "" and 0. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a == null || b == null) {
            Object o = a == null ? b : a;
            // Here null ties with "" and 0, unlike SQL, where NULL equals no value.
            if (o == null || "".equals(o) || num(o) != null && num(o).signum() == 0) {
                return 0;
            }
            return a == null ? -1 : 1;
        }
        // Text is ordered by String.compareTo, by UTF-16 code units, not by a database collation.
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal num(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        return o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?") ? new BigDecimal((String) o) : null;
    }
}
