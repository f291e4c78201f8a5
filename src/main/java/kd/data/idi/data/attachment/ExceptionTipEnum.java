package kd.data.idi.data.attachment;

/** The exceptions an AI attachment check can tip on. */
public enum ExceptionTipEnum {
    NOEXISTS("附件不存在。"),
    NO_MATCH_START("未匹配到检查起点。"),
    NO_MATCH_RULE("未匹配到规则。");

    private final String description;

    ExceptionTipEnum(String description) {
        this.description = description;
    }

    public String convertDescription() {
        return description;
    }
}
