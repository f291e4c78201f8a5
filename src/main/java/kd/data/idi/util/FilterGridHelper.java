/*
 * Builds the column descriptions a filter grid needs for an entity. getFilterColumns walks the
 * filter fields that EntityTypeUtil lists and builds one map per column through column. It
 * attaches a compare-type list from compareTypes, whose captions come from the NAMES table filled
 * once in the static block. Base-data fields are split into number and name text columns; other
 * fields are classified by their property type. column and compareTypes are package-visible, so
 * CompareColumnHelper builds its id columns in the same shape.
 */
package kd.data.idi.util;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;

/**
 * The filter columns of an entity for a filter grid: one map per field with keys "entryEntity" (the
 * head entity's number or the entry key), "fieldName" (the key in its entity; "field.number" and
 * "field.name" for a base-data field), "fieldCaption", "fieldType" (a java.sql.Types value;
 * Types.NVARCHAR for text), "type" (text, number, date, checkbox, combo) and "compareTypes" (a mutable list of
 * CompareTypeDto, grouped: 0 equality, 4 ordering, 5 date ranges, 7 organisation, 10 options).
 */
public class FilterGridHelper {

    private static final Map<CompareTypeEnum, String> NAMES = new HashMap<>();

    static {
        // The two arrays are parallel by index, 14 entries each, so EQUAL and ORGEQUAL get the
        // same caption. Both arrays must be edited together.
        String[] names = {"等于", "不等于", "大于", "大于或等于", "小于", "小于或等于", "今天", "昨天", "是", "否", "等于", "不等于", "包含", "不包含"};
        CompareTypeEnum[] types = {CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.GREATER, CompareTypeEnum.GREATEROREQUAL,
            CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL, CompareTypeEnum.TODAY, CompareTypeEnum.YESTERDAY, CompareTypeEnum.CHECKBOXEQUAL,
            CompareTypeEnum.CHECKBOXNOTEQUAL, CompareTypeEnum.ORGEQUAL, CompareTypeEnum.ORGNOTEQUAL, CompareTypeEnum.IN, CompareTypeEnum.NOTIN};
        for (int i = 0; i < types.length; i++) {
            NAMES.put(types[i], names[i]);
        }
    }

    private FilterGridHelper() {
    }

    public static List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean onlyHeadFields) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (FilterField field : new EntityTypeUtil().getFilterFields(entityType, onlyHeadFields)) {
            String entityKey = field.getEntityKey();
            DynamicProperty prop = entityType.getAllEntities().get(entityKey).getProperty(field.getFieldName());
            if (prop instanceof BasedataProp) {
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getRef());
                // A reference to bos_org gets the organisation comparisons (group 7) instead of
                // plain equality.
                boolean isOrg = "bos_org".equals(ref.getName());
                for (String sub : new String[]{"number", "name"}) {
                    DynamicProperty subProp = ref.getProperty(sub);
                    // When the referenced entity lacks the sub-field, the raw key is used: a field
                    // captioned "Org" with no "name" property gives "Org.name".
                    String caption = prop.getCaption() + "." + (subProp == null ? sub : subProp.getCaption());
                    cols.add(column(entityKey, field.getFieldName() + "." + sub, caption, Types.NVARCHAR, "text",
                            isOrg ? compareTypes(7, CompareTypeEnum.ORGEQUAL, CompareTypeEnum.ORGNOTEQUAL)
                                  : compareTypes(0, CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL)));
                }
                continue;
            }
            // Every non-base-data field starts with equal and not equal (group 0); the switch adds
            // to this list or replaces it.
            List<CompareTypeDto> types = compareTypes(0, CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL);
            String type = prop.getType();
            int sqlType = Types.NVARCHAR;
            switch (type) {
                case "integer": case "long": case "decimal":
                    // For example, "decimal" maps to Types.DECIMAL and is shown as type "number"
                    // with the four ordering comparisons added.
                    sqlType = "integer".equals(type) ? Types.INTEGER : "long".equals(type) ? Types.BIGINT : Types.DECIMAL;
                    type = "number";
                    // addAll works because compareTypes always returns a new ArrayList.
                    types.addAll(orderingTypes());
                    break;
                case "date":
                    sqlType = Types.TIMESTAMP;
                    types.addAll(orderingTypes());
                    types.addAll(compareTypes(5, CompareTypeEnum.TODAY, CompareTypeEnum.YESTERDAY));
                    break;
                case "checkbox":
                    sqlType = Types.CHAR;
                    // Checkboxes drop equal and not equal entirely and keep only the checkbox
                    // comparisons.
                    types = compareTypes(10, CompareTypeEnum.CHECKBOXEQUAL, CompareTypeEnum.CHECKBOXNOTEQUAL);
                    break;
                case "combo":
                    sqlType = Types.VARCHAR;
                    types.addAll(compareTypes(10, CompareTypeEnum.IN, CompareTypeEnum.NOTIN));
                    break;
                default:
                    // Every other property type becomes "text" and keeps Types.NVARCHAR.
                    type = "text";
            }
            cols.add(column(entityKey, field.getFieldName(), prop.getCaption(), sqlType, type, types));
        }
        return cols;
    }

    static Map<String, Object> column(String entryEntity, String fieldName, String caption, int fieldType, String type,
                                      List<CompareTypeDto> compareTypes) {
        // A new map is made per column, so changing one column leaves the others as they are.
        Map<String, Object> col = new HashMap<>();
        col.put("entryEntity", entryEntity);
        col.put("fieldName", fieldName);
        col.put("fieldCaption", caption);
        col.put("fieldType", fieldType);
        col.put("type", type);
        col.put("compareTypes", compareTypes);
        return col;
    }

    static List<CompareTypeDto> compareTypes(int groupId, CompareTypeEnum... types) {
        List<CompareTypeDto> list = new ArrayList<>();
        for (CompareTypeEnum t : types) {
            // The list is built in the order of the types passed. The caption comes from NAMES,
            // and groupId is passed through as given.
            list.add(new CompareTypeDto(t.getId(), new LocaleString(NAMES.get(t)), false, "", groupId, 0, true, false, false, true));
        }
        return list;
    }

    private static List<CompareTypeDto> orderingTypes() {
        // Ordering comparisons share group 4 and are appended after equality for number and date
        // columns.
        return compareTypes(4, CompareTypeEnum.GREATER, CompareTypeEnum.GREATEROREQUAL, CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL);
    }
}
