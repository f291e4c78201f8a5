package kd.data.idi.util;

import java.sql.Types;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;

/** Extra filter columns next to those of FilterGridHelper. */
public class CompareColumnHelper {

    private CompareColumnHelper() {
    }

    /**
     * The "field.id" column of a base-data field, shaped like a FilterGridHelper column; null when
     * the field is no base data or its id column is already in entityIdSet (which it is added to).
     */
    public static Map<String, Object> genIdColumnMapOrigin(FilterField field, Set<String> entityIdSet, MainEntityType entityType) {
        DynamicProperty prop = entityType.getAllEntities().get(field.getEntityKey()).getProperty(field.getFieldName());
        String fieldName = field.getFieldName() + ".id";
        if (!(prop instanceof BasedataProp) || !entityIdSet.add(field.getEntityKey() + "." + fieldName)) {
            return null;
        }
        return FilterGridHelper.column(field.getEntityKey(), fieldName, prop.getCaption() + ".ID", Types.BIGINT, "number",
                FilterGridHelper.compareTypes(0, CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL));
    }
}
