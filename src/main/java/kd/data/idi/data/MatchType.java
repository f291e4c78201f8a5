package kd.data.idi.data;

/**
 * Built-in check-item types. The declaration order is the order of the type combo. A match type
 * not listed here is the id of a check-item type added by an extension.
 */
public enum MatchType {
    LINKUP_BILL("LINKUP_BILL", "关联单据检查"),
    ALARM("ALARM", "字段预警"),
    KEYWORD("KEYWORD", "关键词检查"),
    INVOICE("INVOICE", "发票检查"),
    ATTACHMENT("ATTACHMENT", "附件检查"),
    AIATTACHMENT("AIATTACHMENT", "AI附件检查"),
    NEWS("NEWS", "新闻与工商信息"),
    GENERALLEDGER("GENERALLEDGER", "会计凭证"),
    FUTURE("FUTURE", "期间时间轴"),
    BUDGET("BUDGET", "预算检查"),
    BILLFLOW("BILLFLOW", "单据流程关键节点"),
    STATISTICS("STATISTICS", "数据统计"),
    FASINDEX("FASINDEX", "财务指标"),
    LOGISTICSINFORMATION("LOGISTICSINFORMATION", "物流信息");

    private final String type;
    private final String name;

    MatchType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isEnable() {
        return true;
    }

    /** True for the built-in types, false for extension types and null. */
    public static boolean containsType(String type) {
        for (MatchType matchType : values()) {
            if (matchType.type.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}
