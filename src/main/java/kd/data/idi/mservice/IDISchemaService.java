/*
 * Runs schemas on a bill and sums the item results by level. getSchemaSummary takes the newest
 * released version of each schema number through latestRelease and lets SchemaSearcher test its
 * start condition. On a match it executes the schema, stores the result and tallies each decision
 * status into a newCounts map with count. statisticMobileResult runs nothing: for each number it
 * takes the newest result file stored for the bill, across all versions of that number, and
 * tallies the stored item results the same way.
 */
package kd.data.idi.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.util.SchemaExeResultHelper;

/** Micro-service that runs schemas on bills. */
public class IDISchemaService {

    /**
     * Runs the latest released version of each named (enabled) schema on the bill, stores the
     * results and returns the summary (JSON): "status" ("success" when a schema ran), "content"
     * (the counts by level), in score mode "scoreText" and "scoreColor".
     */
    public String getSchemaSummary(DynamicObject bill, List<String> schemaNumbers) {
        String entityNumber = bill.getDataEntityType().getName();
        Map<String, Integer> counts = newCounts();
        Integer score = null;
        // Counts only schemas that matched and ran; it decides between the "unmatched" and
        // "success" replies.
        int ran = 0;
        for (String number : schemaNumbers) {
            DynamicObjectCollection version = latestRelease(number);
            SchemaResult searchResult = new SchemaResult();
            // matchCore is called with ignoreEnable false, so a version row whose own enable flag
            // is off is skipped as well. searchResult is not used afterwards.
            Schema schema = version.isEmpty() ? null : new SchemaSearcher().matchCore(bill, version, searchResult, false);
            if (schema == null) {
                continue;
            }
            SchemaResult result = new SchemaExecutor().execute(
                    new ExecuteParam(schema, entityNumber, bill.getPkValue(), bill, "", true, false, false));
            result.setSchema(schema);
            // The record is keyed by the id of the version row that ran, not the master row,
            // together with the request's trace id.
            SchemaExeResultHelper.saveRecord(result, version.get(0).get("id"), bill, RequestContext.get().getTraceId());
            ran++;
            for (AreaResult areaResult : result.getAreaResults()) {
                for (DecisionResult decisionResult : areaResult.getDecisionResults()) {
                    count(counts, decisionResult.getStatus());
                }
            }
            // Only the first schema in score mode supplies the score; later score-mode schemas
            // leave it unchanged.
            if (score == null && AnalysisMode.SCORE.getType().equals(schema.getAnalysisMode())) {
                score = result.getScore();
            }
        }
        Map<String, Object> summary = new LinkedHashMap<>();
        if (ran == 0) {
            summary.put("status", "unmatched");
            summary.put("content", ResManager.loadKDString("没有适用于该单据的已发布方案。", "IDISchemaService_0", "data-idi-mservice"));
            return SerializationUtils.toJsonString(summary);
        }
        summary.put("status", "success");
        // Positional arguments: %1 total, %2 error, %3 warn, %4 success, %5 exception. For
        // decision statuses error, error, none, this gives 3, 2, 0, 0, 1.
        summary.put("content", String.format(ResManager.loadKDString("共检查%1$d项：错误%2$d项，预警%3$d项，通过%4$d项，异常%5$d项。",
                "IDISchemaService_1", "data-idi-mservice"), counts.get("total"), counts.get("error"), counts.get("warn"),
                counts.get("success"), counts.get("exception")));
        if (score != null) {
            summary.put("scoreText", String.format(ResManager.loadKDString("%d分", "IDISchemaService_2", "data-idi-mservice"), score));
            // Red when any error was counted, else orange when any warning was counted, else
            // green.
            summary.put("scoreColor", counts.get("error") > 0 ? "#fb2323" : counts.get("warn") > 0 ? "#ff991c" : "#1ba854");
        }
        return SerializationUtils.toJsonString(summary);
    }

    /**
     * The counts (JSON: total, error, warn, success, exception) of the item results stored for the
     * bill by the latest run of each named schema.
     */
    public String statisticMobileResult(String billId, String entityNumber, List<String> schemaNumbers, Map<String, Object> params) {
        Object pk = ExecutorHelper.castId(entityNumber, billId);
        List<Object> fileIds = new ArrayList<>();
        for (String number : schemaNumbers) {
            // Every idi_schema row with this number is included: the master row and each version.
            // A file stored by any version therefore qualifies.
            List<Object> schemaIds = QueryServiceHelper.queryPrimaryKeys("idi_schema",
                    new QFilter[]{new QFilter("number", "=", number)}, null, -1);
            // Newest first; on equal createtime, the higher id comes first.
            DynamicObjectCollection files = QueryServiceHelper.query("idi_schemaresultfile", "id", new QFilter[]{
                    new QFilter("billid", "=", pk), new QFilter("billtype", "=", entityNumber), new QFilter("schema", "in", schemaIds)},
                    "createtime desc,id desc");
            // A number with no stored file adds nothing, so it contributes no counts.
            if (!files.isEmpty()) {
                fileIds.add(files.get(0).get("id"));
            }
        }
        Map<String, Integer> counts = newCounts();
        // With no files at all, the reply is the five keys, all zero.
        if (!fileIds.isEmpty()) {
            for (DynamicObject item : SchemaExeResultHelper.queryItemResults(fileIds)) {
                count(counts, item.getString("status"));
            }
        }
        return SerializationUtils.toJsonString(counts);
    }

    /** The latest released version (row with rule_tag and enable) of the schema, when the schema is enabled. */
    private static DynamicObjectCollection latestRelease(String number) {
        // Sorted by executeversion descending, so the first non-master row is the newest version.
        DynamicObjectCollection rows = QueryServiceHelper.query("idi_schema", "id,number,name,rule_tag,enable,masterid",
                new QFilter[]{new QFilter("number", "=", number)}, "executeversion desc");
        DynamicObjectCollection version = new DynamicObjectCollection(rows.getDynamicObjectType());
        // Enablement is read from master rows (masterid 0). If any master row is enabled, the
        // number counts as enabled.
        boolean enabled = rows.stream().anyMatch(r -> r.getLong("masterid") == 0 && r.getBoolean("enable"));
        // Adds at most one row. The collection stays empty when the schema is disabled or has no
        // version rows.
        rows.stream().filter(r -> enabled && r.getLong("masterid") != 0).findFirst().ifPresent(version::add);
        return version;
    }

    private static Map<String, Integer> newCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Insertion order fixes the key order of the JSON reply.
        for (String level : new String[]{"total", "error", "warn", "success", "exception"}) {
            counts.put(level, 0);
        }
        return counts;
    }

    /** Counts one item result: status "none" (not checked) counts as an exception. */
    private static void count(Map<String, Integer> counts, String status) {
        counts.merge("total", 1, Integer::sum);
        // A status of "none" adds to exception. Any status other than the four listed levels is
        // added under a new key of its own, which then appears in the reply.
        counts.merge("none".equals(status) ? "exception" : status, 1, Integer::sum);
    }
}
