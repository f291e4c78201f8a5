// Stand-in of the host platform: loads full data entities from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    /** The rows with these pks that exist, in the order of the pks. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject r = Store.find(type.getName(), pk);
            if (r != null) {
                rows.add(r);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** The rows passing the filters (all their fields, whatever the field list). */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        // No cache here: this reads Store directly, the same as load does.
        return byPk(load(pks, EntityMetadataCache.getDataEntityType(entity)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return byPk(load(entity, fields, filters));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] rows) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject r : rows) {
            map.put(r.getPkValue(), r);
        }
        return map;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.find(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        // The field list is ignored here, so every field of the row comes back; the platform loads
        // only the listed fields.
        return Store.find(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.find(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
