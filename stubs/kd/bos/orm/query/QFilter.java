// Stand-in of the host platform: query filter, evaluated in memory against DynamicObjects.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;

/**
 * Holds one property, operator and value, plus the filters joined to it. It serializes itself to
 * JSON with Jackson under its own keys and reads that back. test resolves dotted paths through
 * rows and entries in memory rather than through a database query. An entry with no rows yields
 * one null, so it can pass the null checks.
 */
public class QFilter {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String property;
    private final String cp;
    private final Object value;
    /** Filters joined to this one, each as {"and"|"or", QFilter}, applied left to right. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** ANDs a filter into this one and returns this one. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** ORs a filter into this one and returns this one. */
    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        try {
            return MAPPER.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String s) {
        try {
            return fromMap(MAPPER.readValue(s, Map.class));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("not a serialized QFilter: " + s, e);
        }
    }

    private Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("p", property);
        m.put("cp", cp);
        m.put("v", jsonValue(value));
        List<Object> n = new ArrayList<>();
        for (Object[] nest : nests) {
            n.add(List.of(nest[0], ((QFilter) nest[1]).toMap()));
        }
        m.put("n", n);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> m) {
        QFilter f = new QFilter((String) m.get("p"), (String) m.get("cp"), m.get("v"));
        for (Object o : (List<Object>) m.get("n")) {
            List<Object> nest = (List<Object>) o;
            f.nests.add(new Object[]{nest.get(0), fromMap((Map<String, Object>) nest.get(1))});
        }
        return f;
    }

    private static Object jsonValue(Object v) {
        if (v instanceof Collection || (v != null && v.getClass().isArray())) {
            List<Object> l = new ArrayList<>();
            elements(v).forEach(e -> l.add(jsonValue(e)));
            return l;
        }
        Object p = Store.plain(v);
        return p instanceof Number || p instanceof String || p == null ? p : p.toString();
    }

    /** Whether the row passes (stand-in extra). A path through an entry passes when any of its rows passes. */
    public boolean test(DynamicObject row) {
        boolean passes = false;
        List<Object> found = new ArrayList<>();
        collect(row, property, found);
        for (Object v : found) {
            if (match(v)) {
                passes = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            passes = "and".equals(nest[0]) ? passes && ((QFilter) nest[1]).test(row) : passes || ((QFilter) nest[1]).test(row);
        }
        return passes;
    }

    private static void collect(Object o, String path, List<Object> out) {
        if (o instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) o).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject r : (DynamicObjectCollection) o) {
                collect(r, path, out);
            }
        } else if (path == null) {
            out.add(o);
        } else if (o instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) o;
            int dot = path.indexOf('.');
            if (dot < 0 || d.containsProperty(path)) {
                collect(d.get(path), null, out);
            } else {
                collect(d.get(path.substring(0, dot)), path.substring(dot + 1), out);
            }
        } else {
            out.add("id".equals(path) ? o : null);
        }
    }

    private boolean match(Object v) {
        switch (cp.trim().toLowerCase()) {
            case "=": return Store.compare(v, value) == 0;
            case "!=": case "<>": return Store.compare(v, value) != 0;
            case "<": return v != null && Store.compare(v, value) < 0;
            case "<=": return v != null && Store.compare(v, value) <= 0;
            case ">": return v != null && Store.compare(v, value) > 0;
            case ">=": return v != null && Store.compare(v, value) >= 0;
            case "in": return in(v);
            case "not in": return !in(v);
            case "like": return like(v);
            case "not like": return !like(v);
            case "is null": return Store.compare(v, null) == 0;
            case "is not null": return Store.compare(v, null) != 0;
            default: throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object e : elements(value)) {
            if (Store.compare(v, e) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        Object p = Store.plain(v);
        StringBuilder re = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return p != null && Pattern.compile(re.toString(), Pattern.DOTALL).matcher(p.toString()).matches();
    }

    private static List<Object> elements(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(Array.get(v, i));
            }
            return l;
        }
        return Collections.singletonList(v);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + jsonValue(value));
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }
}
