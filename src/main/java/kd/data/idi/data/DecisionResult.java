package kd.data.idi.data;

import java.math.BigDecimal;

/**
 * The result of one check item. The status is the risk level: "success", "warn", "error", or
 * "none" when the item could not be checked.
 */
public class DecisionResult {

    public static final BigDecimal HUNDRED = new BigDecimal(100);

    private Decision decision;
    private String status;
    private String showText;
    /** The share of the item's mark that is deducted, 0 to 100; null deducts nothing. */
    private BigDecimal deductPercent;

    public Decision getDecision() {
        return decision;
    }

    public void setDecision(Decision decision) {
        this.decision = decision;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }
}
