/*
 * Carries the inputs of one schema run. The param, entity type and bill are fixed at construction,
 * while the lc template field map is set afterwards.
 */
package kd.data.idi.data;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.data.idi.data.mserviceparam.ExecuteParam;

/** The state of one schema run: its parameter, the bill's entity type and the bill itself. */
public class SchemaContext {

    private final ExecuteParam param;
    private final MainEntityType entityType;
    private final DynamicObject selfBill;
    /**
     * The only mutable field; null until setLcTemplateFieldMap is called, and nothing here reads
     * it.
     */
    private Map<Long, Set<String>> lcTemplateFieldMap;

    public SchemaContext(ExecuteParam param, MainEntityType entityType, DynamicObject selfBill) {
        this.param = param;
        this.entityType = entityType;
        this.selfBill = selfBill;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public DynamicObject getSelfBill() {
        return selfBill;
    }

    public boolean isNeedAiAttachment() {
        // Delegates to the param, so a null param passed to the constructor fails here with a
        // NullPointerException, not at construction.
        return param.isNeedAiAttachment();
    }

    public void setLcTemplateFieldMap(Map<Long, Set<String>> lcTemplateFieldMap) {
        this.lcTemplateFieldMap = lcTemplateFieldMap;
    }
}
