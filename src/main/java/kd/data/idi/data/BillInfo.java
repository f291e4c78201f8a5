/*
 * A two-string bean held in Decision.matchBill: the bill's entity number and a name for display,
 * both null until set.
 */
package kd.data.idi.data;

/** The bill a check item matches against. */
public class BillInfo {

    private String entityNumber;
    private String billDisplayName;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBillDisplayName() {
        return billDisplayName;
    }

    public void setBillDisplayName(String billDisplayName) {
        this.billDisplayName = billDisplayName;
    }
}
