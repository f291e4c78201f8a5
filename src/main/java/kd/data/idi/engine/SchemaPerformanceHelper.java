package kd.data.idi.engine;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;

/** Runs check items and records how long they took. */
public class SchemaPerformanceHelper {

    /**
     * Runs one check item through its executor and records its time (ms) in detailLabels under the
     * item's pk. An item whose type has no executor fails with a business exception.
     */
    public static DecisionResult executeDecision(DecisionExecutor executor, SchemaContext context, Decision decision,
                                                 Map<String, String> detailLabels, Area area) {
        if (executor == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("检查项类型“%s”不在此处执行。",
                    "SchemaPerformanceHelper_0", "data-idi-core"), decision.getMatchType()));
        }
        long start = System.currentTimeMillis();
        try {
            return executor.execute(context, decision);
        } finally {
            detailLabels.put(decision.getPk(), String.valueOf(System.currentTimeMillis() - start));
        }
    }

    public static void recordTotalExecutionTime(Schema schema, Map<String, String> detailLabels, long startMillis) {
        detailLabels.put("total", String.valueOf(System.currentTimeMillis() - startMillis));
        SchemaExecutorLogger.info("schema execution time (ms): " + detailLabels);
    }
}
