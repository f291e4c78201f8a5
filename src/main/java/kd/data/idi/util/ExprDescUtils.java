package kd.data.idi.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.data.idi.data.IDICondition;

/** The display text of a start condition. */
public class ExprDescUtils {

    private ExprDescUtils() {
    }

    /** The hand-written description, else the translated expression, else the raw one; "" for null. */
    public static String getExprDesc(IDICondition condition) {
        if (condition == null) {
            return "";
        }
        String desc = condition.getDescription() == null ? "" : condition.getDescription().toString();
        if (StringUtils.isEmpty(desc)) {
            desc = StringUtils.isNotEmpty(condition.getExprTran()) ? condition.getExprTran() : condition.getExpression();
        }
        return desc == null ? "" : desc;
    }
}
