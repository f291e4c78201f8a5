package kd.data.idi.util;

import kd.bos.form.FormShowParameter;
import kd.data.idi.data.IDICondition;

/** Reads a stored start condition and rebuilds its text for the current language. */
public class TranFormulaHelper {

    private TranFormulaHelper() {
    }

    public static IDICondition deserialize(String json) {
        return IDIJSONUtils.cast(json, IDICondition.class);
    }

    /** Rebuilds the condition's translated text from the entity's field captions, in place; returns the same condition. */
    public static IDICondition tranFormula(IDICondition condition, String entityNumber, FormShowParameter showParameter) {
        if (condition != null) {
            ExpressionTranslator.tranFilterCondition(condition, entityNumber, entityNumber, "", Boolean.FALSE, false, "");
        }
        return condition;
    }
}
