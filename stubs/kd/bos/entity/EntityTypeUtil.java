// Stand-in of the host platform: lists the filterable fields of an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {

    /** The fields of the head (and of the entries unless onlyMainEntity), entry fields as "entry.field". */
    public List<FilterField> getFilterFields(MainEntityType type, boolean onlyMainEntity) {
        List<FilterField> result = new ArrayList<>();
        for (EntityType entity : type.getAllEntities().values()) {
            if (onlyMainEntity && entity != type) {
                continue;
            }
            for (IDataEntityProperty p : entity.getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    String full = entity == type ? p.getName() : entity.getName() + "." + p.getName();
                    result.add(new FilterField(entity.getName(), p.getName(), full, p));
                }
            }
        }
        return result;
    }
}
