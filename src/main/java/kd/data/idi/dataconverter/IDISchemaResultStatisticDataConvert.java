/*
 * Builds the smart-panel map for one schema result. It first sets flags for a fresh run and for
 * the AI view, then adds either an unmatched message when no schema applied, or the overall
 * status, the filter, an optional score, per-status counts and the categories with their items.
 * Counting and filtering share one pass over the area results, so the counts cover every counted
 * item while the item lists hold only those that match the filter.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * Panel data with the counts by status: "total", "success", "warn", "error", "none" over all
 * items (AI view: the AI attachment items only), the categories with the items of the chosen status
 * ("all" or empty: every item), and the score in score mode.
 */
public class IDISchemaResultStatisticDataConvert implements IDISchemaResultDataConvert {

    /**
     * These statuses are seeded with zero so the panel always gets these keys, even when no item
     * has them. A status outside this list is still counted by merge and then becomes an extra
     * key.
     */
    private static final String[] STATUSES = {"success", "warn", "error", "none"};

    private final String status;
    private final boolean aiView;
    private final boolean fresh;

    /** @param fresh the data of a new run (the panel resets its filter), not of a filter */
    public IDISchemaResultStatisticDataConvert(boolean fresh) {
        // No status filter and no AI view, so every item is listed.
        this(null, false, fresh);
    }

    public IDISchemaResultStatisticDataConvert(String status, boolean aiView, boolean fresh) {
        this.status = status;
        this.aiView = aiView;
        this.fresh = fresh;
    }

    @Override
    public Object convertObject(SchemaResult result, Schema schema) {
        Map<String, Object> data = new HashMap<>();
        data.put("isFirst", fresh);
        data.put("aiView", aiView);
        if (schema == null) {
            data.put("status", "unmatched");
            data.put("content", ResManager.loadKDString("单据不满足方案的启动条件。", "IDISchemaResultStatisticDataConvert_0", "data-idi-core"));
            return data;
        }
        // A null, empty or "all" status (any case) lists every item. Any other value must equal
        // the item status exactly, including case.
        boolean all = StringUtils.isEmpty(status) || "all".equalsIgnoreCase(status);
        data.put("status", result.getStatus());
        data.put("filter", all ? "all" : status);
        if (AnalysisMode.SCORE.getType().equals(schema.getAnalysisMode())) {
            data.put("score", result.getScore());
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("total", 0);
        for (String s : STATUSES) {
            counts.put(s, 0);
        }
        List<Map<String, Object>> areas = new ArrayList<>();
        List<AreaResult> areaResults = result.getAreaResults() == null ? new ArrayList<>() : result.getAreaResults();
        for (AreaResult areaResult : areaResults) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (DecisionResult decisionResult : areaResult.getDecisionResults()) {
                Decision decision = decisionResult.getDecision();
                // In the AI view, items of other match types are skipped before counting, so the
                // totals describe AI attachment items only.
                if (aiView && !MatchType.AIATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType())) {
                    continue;
                }
                counts.merge("total", 1, Integer::sum);
                counts.merge(decisionResult.getStatus(), 1, Integer::sum);
                if (all || status.equals(decisionResult.getStatus())) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("pk", decision.getPk());
                    item.put("name", decision.getName());
                    item.put("matchType", decision.getMatchType());
                    item.put("mark", decision.getMark());
                    item.put("status", decisionResult.getStatus());
                    item.put("showText", decisionResult.getShowText());
                    items.add(item);
                }
            }
            // With a status filter, a category with no matching items is dropped. Without one,
            // empty categories are still sent.
            if (all || !items.isEmpty()) {
                Map<String, Object> area = new LinkedHashMap<>();
                area.put("title", areaResult.getArea() == null || areaResult.getArea().getLocaleTitle() == null
                        ? "" : areaResult.getArea().getLocaleTitle().toString());
                area.put("items", items);
                areas.add(area);
            }
        }
        // The counts become top-level keys beside status and filter. For example, two success
        // items and one error item give total 3, success 2, error 1, warn 0 and none 0.
        data.putAll(counts);
        data.put("areas", areas);
        return data;
    }
}
