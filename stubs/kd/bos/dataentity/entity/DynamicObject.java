// Stand-in of the host platform: data record typed by its entity's metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        // This stub always reads the pk from the "id" property, whereas the platform's record
        // reads whichever property its type declares as the primary key.
        return get("id");
    }

    /** The value of a property, or of a dotted path through references and entries (an entry gives its first row). */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            Object v = p.emptyValue();
            if (v instanceof DynamicObjectCollection || v instanceof OrmLocaleValue) {
                values.put(name, v);
            }
            return v;
        }
        DynamicProperty ref = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (ref != null && "basedata".equals(ref.getType())) {
            Object v = get(ref.getName());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            // a query row holds a reference's pk under the reference's own name
            return "id".equals(rest) ? head : null;
        }
        return null;
    }

    /** Sets a property (converted to its type) or, for a dotted path, the property of the referenced object. */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        int dot = name.indexOf('.');
        if (p == null && dot > 0 && !type.isDynamic()) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
            }
            return;
        }
        values.put(name, p == null ? value : p.convert(value));
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        return DynamicProperty.toDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return DynamicProperty.toDecimal(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            DynamicObjectType rowType = new DynamicObjectType(name);
            rowType.setDynamic(true);
            v = new DynamicObjectCollection(rowType);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        OrmLocaleValue l = new OrmLocaleValue(v.toString());
        values.put(name, l);
        return l;
    }

    /** A copy: entries copied row by row, references shared (stand-in extra, used by the store). */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                ((DynamicObjectCollection) v).forEach(r -> rows.add(r.copy()));
                v = rows;
            } else if (v instanceof OrmLocaleValue) {
                OrmLocaleValue l = new OrmLocaleValue();
                l.putAll((OrmLocaleValue) v);
                v = l;
            }
            c.values.put(k, v);
        });
        return c;
    }

    /** Names of the properties holding a value (stand-in extra). */
    public java.util.Set<String> valueNames() {
        return values.keySet();
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(", ", "{", "}");
        values.forEach((k, v) -> j.add(k + "=" + (v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v)));
        return j.toString();
    }
}
