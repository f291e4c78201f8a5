package kd.data.idi.mservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.dataconverter.IDISchemaResultStatisticDataConvert;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SchemaExeResultHelper;

/** Micro-service of the stored schema results. */
public class IDISchemaParallelService {

    /**
     * The panel data (JSON) of the bill's latest stored result (of the schema paramMap names as
     * "schemaId", when it names one), with "schemaResultId" (its record); "" when the bill has none.
     */
    @SuppressWarnings("unchecked")
    public String querySchemaResult(Long billId, String billType, String nodeId, Map<String, Object> paramMap) {
        DynamicObject record = SchemaExeResultHelper.queryLatestRecord(billId, billType, paramMap == null ? null : paramMap.get("schemaId"));
        if (record == null) {
            return "";
        }
        SchemaResult result = IDIJSONUtils.cast(record.getString("result_tag"), SchemaResult.class);
        Map<String, Object> data = (Map<String, Object>) new IDISchemaResultStatisticDataConvert(false)
                .convertObject(result, result.getSchema());
        data.put("schemaResultId", String.valueOf(record.get("id")));
        return SerializationUtils.toJsonString(data);
    }
}
