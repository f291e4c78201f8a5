package kd.data.idi.data;

/** Source bills whose logistics information can be queried. */
public enum SourceEntityType {
    SALES_DELIVERY("sal_deliverbill"),
    PURCHASE_RECEIPT("pur_receivebill");

    private final String entityNumber;

    SourceEntityType(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The type of the given source entity, or null when it is not supported. */
    public static SourceEntityType convertFromSourceEntityType(String entityNumber) {
        for (SourceEntityType value : values()) {
            if (value.entityNumber.equals(entityNumber)) {
                return value;
            }
        }
        return null;
    }
}
