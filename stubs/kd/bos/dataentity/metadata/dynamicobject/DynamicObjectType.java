// Stand-in of the host platform: type of a DynamicObject: its properties (none when the entity has no metadata: then any property is kept as given).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private boolean dynamic;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        properties.remove(properties.get(property.getName()));
        property.setParent(this);
        properties.add(property);
    }

    /** True for an entity with no metadata: any property is accepted and kept as given. */
    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    /** The pk ("id") as stored: a String for a string pk, else a Long when it is a number. */
    public Object toPk(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        DynamicProperty id = getProperty("id");
        if (id != null && !"long".equals(id.getType())) {
            return value == null ? null : String.valueOf(value);
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("-?\\d+")) {
            return Long.parseLong((String) value);
        }
        return value;
    }

    /** A new object with the defaults of the metadata (pk unset). */
    public DynamicObject createInstance() {
        DynamicObject obj = new DynamicObject(this);
        for (IDataEntityProperty p : properties) {
            Object def = ((DynamicProperty) p).getDefaultValue();
            if (def != null) {
                obj.set(p.getName(), def);
            }
        }
        return obj;
    }
}
