// Stand-in of the host platform: base-data field; its value is the referenced DynamicObject.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.Store;

public class BasedataProp extends DynamicProperty implements IBasedataField {

    private final String ref;

    public BasedataProp(String name, String ref) {
        super(name, "basedata");
        this.ref = ref;
    }

    /** Number of the referenced entity. */
    public String getRef() {
        return ref;
    }

    /** A pk becomes the referenced row of the store, or a shell of the referenced type holding only the pk. */
    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        String s = v.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        DynamicObjectType refType = EntityMetadataCache.getDataEntityType(ref);
        Object pk = refType.toPk(v);
        DynamicObject row = Store.ref(ref, pk);
        if (row == null) {
            row = new DynamicObject(refType);
            row.set("id", pk);
        }
        return row;
    }
}
