package kd.data.idi.data.mserviceparam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.Schema;

/** What a schema run needs: the schema, the bill and how the run is made. */
public class ExecuteParam {

    private final Schema schema;
    private final String entityNumber;
    private final Object billId;
    private final boolean needAiAttachment;

    /**
     * @param operationKey     the bill operation that started the run, "" for none
     * @param saveResult       whether the run records its result
     * @param needAiAttachment whether AI attachment items run
     * @param test             whether this is a test run from the schema test form
     */
    public ExecuteParam(Schema schema, String entityNumber, Object billId, DynamicObject bill, String operationKey,
                        boolean saveResult, boolean needAiAttachment, boolean test) {
        this.schema = schema;
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.needAiAttachment = needAiAttachment;
    }

    public Schema getSchema() {
        return schema;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object getBillId() {
        return billId;
    }

    public boolean isNeedAiAttachment() {
        return needAiAttachment;
    }
}
