package kd.data.idi.data;

/** How a failed check item controls the bill: not at all, with a warning, or by forbidding it. */
public enum BillControlTypeEnum {
    NOCONTROL("nocontrol"),
    WARN("warn"),
    FORBID("forbid");

    private final String type;

    BillControlTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The constant of a controltype value, or null for an empty or unknown one. */
    public static BillControlTypeEnum convert(String type) {
        for (BillControlTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
