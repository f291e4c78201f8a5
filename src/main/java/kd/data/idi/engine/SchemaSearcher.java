package kd.data.idi.engine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;

/** Finds the schema that applies to a bill. */
public class SchemaSearcher {

    /**
     * The first schema of the rows (columns rule_tag and enable) whose start condition holds on the
     * bill, also set on result; null when none does. Disabled rows count only when ignoreEnable.
     * The bill may hold its id only: it is loaded in full for the conditions.
     */
    public Schema matchCore(DynamicObject bill, DynamicObjectCollection schemaRows, SchemaResult result, boolean ignoreEnable) {
        if (bill == null) {
            return null;
        }
        DynamicObject fullBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
        try {
            for (DynamicObject row : schemaRows) {
                if (!ignoreEnable && !row.getBoolean("enable")) {
                    continue;
                }
                Schema schema = IDIJSONUtils.cast(row.getString("rule_tag"), Schema.class);
                if (schema != null && ScriptEngine.getEngine().match(schema.getStartCondition(), fullBill)) {
                    result.setSchema(schema);
                    return schema;
                }
            }
            return null;
        } finally {
            ScriptEngine.getEngine().clear();
        }
    }
}
