// Stand-in of the host platform: property of a DynamicObjectType; converts values to its type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private String caption;
    private Object defaultValue;
    private IDataEntityType parent;

    /** type: text, largetext, muilang, integer, long, decimal, date, checkbox, combo, basedata, entry. */
    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public String getType() {
        return type;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value of an unset property. */
    public Object emptyValue() {
        switch (type) {
            case "text": case "largetext": case "combo": return "";
            case "muilang": return new OrmLocaleValue();
            case "integer": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "checkbox": return Boolean.FALSE;
            default: return null;
        }
    }

    /** Converts a value to this property's type. */
    public Object convert(Object v) {
        if (v == null) {
            return emptyValue();
        }
        switch (type) {
            case "text": case "largetext": case "combo":
                if (v instanceof Enum) {
                    return ((Enum<?>) v).name();
                }
                if (v instanceof Boolean) {
                    return (Boolean) v ? "1" : "0";
                }
                if (v instanceof BigDecimal) {
                    return ((BigDecimal) v).toPlainString();
                }
                return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
            case "muilang":
                if (v instanceof OrmLocaleValue) {
                    return v;
                }
                OrmLocaleValue l = new OrmLocaleValue();
                if (v instanceof LocaleString) {
                    l.putAll((LocaleString) v);
                } else {
                    l.setLocaleValue(v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString());
                }
                return l;
            case "integer": return toDecimal(v).intValue();
            case "long": return toDecimal(v).longValue();
            case "decimal": return toDecimal(v);
            case "checkbox":
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).doubleValue() != 0;
                }
                return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
            case "date": return toDate(v);
            default: return v;
        }
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
