/*
 * Holds a start condition as two strings and a LocaleString; extending ConfigBean keeps any other
 * properties it is read with.
 */
package kd.data.idi.data;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import kd.bos.dataentity.entity.LocaleString;

/** A start condition: the raw expression, its translated text and a hand-written description. */
public class IDICondition extends ConfigBean {

    private String expression;
    private String exprTran;
    /**
     * Nulls.SKIP makes Jackson ignore an explicit null, so the field keeps its empty LocaleString;
     * setDescription called directly can still store null.
     */
    @JsonSetter(nulls = Nulls.SKIP)
    private LocaleString description = new LocaleString();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
