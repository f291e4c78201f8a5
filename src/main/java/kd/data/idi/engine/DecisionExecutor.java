package kd.data.idi.engine;

import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;

/** Evaluates the check items of one type on the bill of a run. */
public interface DecisionExecutor {

    DecisionResult execute(SchemaContext context, Decision decision);
}
