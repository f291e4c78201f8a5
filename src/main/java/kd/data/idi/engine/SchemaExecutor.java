/*
 * Runs a schema on one bill. It loads the bill, builds a context and tests each category's start
 * condition once up front. Each enabled item of a matching category then goes to the executor for
 * its match type, and its time is recorded. The score starts at 100 and loses the part of each
 * item's mark that its result deducts; a failing item loses its whole mark and marks the run
 * failed. The finally block clears the script engine and the run's "lc" cache entry, even when the
 * run throws.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.mserviceparam.ExecuteParam;
import kd.data.idi.exception.AITipException;

/**
 * Runs a schema on a bill: the categories whose start condition holds, each enabled item through
 * the executor of its type, the score from 100 down by what the items lose.
 */
public class SchemaExecutor {

    /**
     * Executors are keyed by upper-case match type. Only ALARM is registered, so other types reach
     * executeDecision with a null executor and fail there.
     */
    private static final Map<String, DecisionExecutor> EXECUTORS = Map.of(MatchType.ALARM.getType(), new AlarmDecisionExecutor());

    /** Loads the bill and runs the schema on it. */
    public SchemaResult execute(ExecuteParam param) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(param.getEntityNumber());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(param.getBillId(), param.getEntityNumber());
        return executeSchema(param.getSchema(), new SchemaContext(param, entityType, bill));
    }

    public SchemaResult executeSchema(Schema schema, SchemaContext schemaContext) {
        schemaContext.setLcTemplateFieldMap(schema.achieveLcTemplateField(schemaContext.getEntityType()));
        boolean hasException = false;
        SchemaResult schemaResult = new SchemaResult();
        try {
            List<Area> areaList = schema.getArea();
            // Start conditions are tested for all categories before the timer starts, so their
            // cost is left out of the total time.
            Set<Integer> matchAreaIndexSet = matchAreaStartCondition(areaList, schemaContext.getEntityType(), schemaContext.getSelfBill());
            long startMillis = System.currentTimeMillis();
            Map<String, String> detailLabels = new HashMap<>();
            BigDecimal score = DecisionResult.HUNDRED;
            List<AreaResult> areaResultList = new ArrayList<>(areaList.size());
            int areaIndex = -1;
            for (Area area : areaList) {
                areaIndex++;
                AreaResult areaResult = new AreaResult();
                areaResult.setArea(area);
                // Every category gets a result, even a skipped one, so the result list follows the
                // schema's categories one to one.
                areaResultList.add(areaResult);
                if (area.getDecision() == null || !matchAreaIndexSet.contains(areaIndex)) {
                    continue;
                }
                for (Decision decision : area.getDecision()) {
                    String matchType = decision.getMatchType();
                    if (!decision.isEnabled()) {
                        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("决策项%s已禁用!", "SchemaExecutor_0", "data-idi-core"), decision.getName()));
                        continue;
                    }
                    // AI attachment items are left out when the run does not need them. They add
                    // no result and leave the score unchanged.
                    if (!schemaContext.isNeedAiAttachment() && MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("决策项“%s”为AI附件审核，不需要执行。", "SchemaExecutor_3", "data-idi-core"), decision.getName()));
                        continue;
                    }
                    DecisionResult result;
                    try {
                        result = SchemaPerformanceHelper.executeDecision(findDecisionExecutor(matchType), schemaContext, decision, detailLabels, area);
                        areaResult.addDecisionResult(result);
                        if (result != null && result.getDeductPercent() != null) {
                            // The score loses what the item does not keep: mark 20 with 25%
                            // deducted keeps 15, so 5 is subtracted. A null result or deduct
                            // percent leaves the score unchanged.
                            score = score.subtract(new BigDecimal(decision.getMark()).subtract(calculate(decision.getMark(), result.getDeductPercent())));
                        }
                    } catch (Exception ex) {
                        SchemaExecutorLogger.error(ex);
                        hasException = true;
                        result = new DecisionResult();
                        result.setStatus("none");
                        result.setDecision(decision);
                        String message;
                        // The message is chosen in order: the AI tip text first, then a generic AI
                        // message for any other failure of an AI attachment item, then a business
                        // exception's own message, and otherwise a generic load error.
                        if (ex instanceof AITipException) {
                            message = ex.getMessage();
                        } else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                            message = ResManager.loadKDString("AI检查异常", "SchemaExecutor_4", "data-idi-core");
                        } else if (ex instanceof KDBizException) {
                            message = ex.getMessage();
                        } else {
                            message = ResManager.loadKDString("数据加载异常，请联系管理员", "SchemaExecutor_2", "data-idi-core");
                        }
                        // The failed item shows as status none with its name as a prefix, and it
                        // loses its full mark from the score.
                        result.setShowText(decision.getName() + ":" + message);
                        result.setDeductPercent(DecisionResult.HUNDRED);
                        score = score.subtract(new BigDecimal(decision.getMark()));
                        areaResult.addDecisionResult(result);
                    }
                }
            }
            SchemaPerformanceHelper.recordTotalExecutionTime(schema, detailLabels, startMillis);
            schemaResult.setAreaResults(areaResultList);
            schemaResult.setScore(AnalysisMode.SCORE.getType().equals(schema.getAnalysisMode())
                    ? score.setScale(0, RoundingMode.HALF_UP).intValue() : -1);
            // Without an exception, the status is not set here.
            if (hasException) {
                schemaResult.setStatus("failed");
            }
            return schemaResult;
        } finally {
            ScriptEngine.getEngine().clear();
            CacheManager.del("lc", RequestContext.get().getTraceId());
        }
    }

    /**
     * The indexes of the areas whose start condition holds on the bill; an area without a start
     * condition always matches.
     */
    protected Set<Integer> matchAreaStartCondition(List<Area> areas, MainEntityType entityType, DynamicObject bill) {
        Set<Integer> matched = new HashSet<>();
        for (int i = 0; i < areas.size(); i++) {
            // Indexes are collected rather than areas, to match the index counter in
            // executeSchema.
            if (ScriptEngine.getEngine().match(areas.get(i).getStartCondition(), bill)) {
                matched.add(i);
            }
        }
        return matched;
    }

    /** The executor of a check-item type; only ALARM items are evaluated here, other types have none. */
    protected DecisionExecutor findDecisionExecutor(String matchType) {
        // Upper-casing makes the lookup case-insensitive, so "alarm" finds the ALARM executor. A
        // null type gives null.
        return matchType == null ? null : EXECUTORS.get(matchType.toUpperCase());
    }

    /** What an item keeps of its mark after deducting deductPercent percent of it: mark 20 at 25% keeps 15. */
    protected BigDecimal calculate(int mark, BigDecimal deductPercent) {
        // The result has two decimal places, rounded half up. For example, mark 10 with 33.33
        // deducted keeps 6.667, stored as 6.67.
        return new BigDecimal(mark).multiply(DecisionResult.HUNDRED.subtract(deductPercent))
                .divide(DecisionResult.HUNDRED, 2, RoundingMode.HALF_UP);
    }
}
