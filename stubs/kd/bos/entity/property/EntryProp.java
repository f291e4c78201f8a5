// Stand-in of the host platform: entry property; its value is a DynamicObjectCollection of the entry's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    @Override
    public Object emptyValue() {
        return new DynamicObjectCollection(itemType);
    }

    @Override
    public Object convert(Object v) {
        return v == null ? emptyValue() : v;
    }
}
