/*
 * Stores and reads back the results of running a schema against a bill. saveRecord writes one
 * header row, holding the whole result as JSON, plus one item row per decision result. All these
 * rows are linked by a header id generated in advance and saved in a single call. The query
 * methods find a bill's latest header, the item rows of given headers, or single rows by id.
 * deleteRecord wipes both entities.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaResult;

/** The stored results of schema runs: one idi_schemaresultfile per run, one idi_itemresultfile per item result. */
public class SchemaExeResultHelper {

    private static final String SCHEMA_FILE = "idi_schemaresultfile";
    private static final String ITEM_FILE = "idi_itemresultfile";

    /** Stores a run of the schema (row id) on the bill and returns the id of its record. */
    public static long saveRecord(SchemaResult result, Object schemaId, DynamicObject bill, String traceId) {
        // The id is generated before anything is saved, so each item row can point to its header
        // within the same save.
        long fileId = DBServiceHelper.genLongIds(SCHEMA_FILE, 1)[0];
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject(SCHEMA_FILE);
        file.set("id", fileId);
        file.set("schema", schemaId);
        file.set("billid", bill.getPkValue());
        // Bills without a billno property store an empty string rather than failing on the missing
        // field.
        file.set("billno", bill.containsProperty("billno") ? bill.getString("billno") : "");
        // The entity type name stored here is what queryLatestRecord later matches as billType.
        file.set("billtype", bill.getDataEntityType().getName());
        file.set("status", result.getStatus());
        file.set("score", result.getScore());
        file.set("createtime", new Date());
        // The full result is kept as JSON in result_tag; queryLatestRecord returns this column so
        // callers can read the result back.
        file.set("result_tag", IDIJSONUtils.toJsonString(result));
        List<DynamicObject> records = new ArrayList<>();
        records.add(file);
        // Flattens areas into one list of rows; e.g. two areas with three and two decisions give
        // one header row plus five item rows.
        for (AreaResult areaResult : result.getAreaResults()) {
            for (DecisionResult decisionResult : areaResult.getDecisionResults()) {
                DynamicObject item = BusinessDataServiceHelper.newDynamicObject(ITEM_FILE);
                item.set("schemaresultfileid", fileId);
                item.set("itemid", decisionResult.getDecision().getPk());
                item.set("item", decisionResult.getDecision().getName());
                item.set("matchtype", decisionResult.getDecision().getMatchType());
                item.set("status", decisionResult.getStatus());
                item.set("resultmsg", decisionResult.getShowText());
                item.set("traceid", traceId);
                // Only results with status "none" copy their show text into both exception fields;
                // other results leave those fields unset.
                if ("none".equals(decisionResult.getStatus())) {
                    item.set("exceptionmsg", decisionResult.getShowText());
                    item.set("exceptionmsg_tag", decisionResult.getShowText());
                }
                records.add(item);
            }
        }
        // The header and its items go to the store in one save call, with the header first in the
        // array.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return fileId;
    }

    /** The latest stored run on the bill (when schemaId names a schema, of that schema or its version records), or null. */
    public static DynamicObject queryLatestRecord(Object billId, String billType, Object schemaId) {
        QFilter filter = new QFilter("billid", "=", billId).and(new QFilter("billtype", "=", billType));
        // With a schema id, the filter covers that schema row and every row whose masterid equals
        // it, i.e. its versions. A null or empty id skips the schema filter, and any other id text
        // must parse as a long.
        if (schemaId != null && !String.valueOf(schemaId).isEmpty()) {
            Long id = Long.valueOf(String.valueOf(schemaId));
            filter.and(new QFilter("schema", "in", QueryServiceHelper.queryPrimaryKeys("idi_schema",
                    new QFilter[]{new QFilter("id", "=", id).or(new QFilter("masterid", "=", id))}, null, -1)));
        }
        // Newest first, with id breaking ties on equal createtime, so row 0 is the latest run.
        DynamicObjectCollection rows = QueryServiceHelper.query(SCHEMA_FILE, "id,schema,result_tag", filter.toArray(), "createtime desc,id desc");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The item results of the stored runs. */
    public static DynamicObjectCollection queryItemResults(List<Object> fileIds) {
        return QueryServiceHelper.query(ITEM_FILE, "id,status", new QFilter[]{new QFilter("schemaresultfileid", "in", fileIds)});
    }

    /** Clears every stored result. */
    public static void deleteRecord() {
        // Item rows are removed before the headers they reference.
        DeleteServiceHelper.delete(ITEM_FILE, new QFilter[0]);
        DeleteServiceHelper.delete(SCHEMA_FILE, new QFilter[0]);
    }

    public static DynamicObject querySchemaResultFileById(Long id) {
        return QueryServiceHelper.queryOne(SCHEMA_FILE, "id,schema,billid,billno,billtype,ssctaskid,workflowtaskid,status,score",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    public static DynamicObject queryItemResultFileById(long id) {
        return QueryServiceHelper.queryOne(ITEM_FILE, "id,schemaresultfileid,itemid,item,matchtype,status,traceid,exceptionmsg_tag",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Batch form of the single-id lookup, reading only id and exceptionmsg_tag.
     */
    public static DynamicObjectCollection queryItemResultFileById(Object[] ids) {
        return QueryServiceHelper.query(ITEM_FILE, "id,exceptionmsg_tag", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** By item-result id: [0] the adjust-pass text, [1] the adjust reason. */
    public static Map<Long, String[]> queryAdjustDisplayByFileIds(Object[] ids) {
        // Ids with no matching row are simply absent from the map, not mapped to empty values.
        Map<Long, String[]> display = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ITEM_FILE, "id,adjustpass,adjustreson",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            display.put(row.getLong("id"), new String[]{row.getString("adjustpass"), row.getString("adjustreson")});
        }
        return display;
    }
}
