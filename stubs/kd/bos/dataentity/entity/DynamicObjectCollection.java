// Stand-in of the host platform: rows of an entry (or of a query).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Adds a new row of the entry's type (defaults set, id 0) and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = type.createInstance();
        add(row);
        return row;
    }
}
