package kd.data.idi.data.attachment;

/** How an AI attachment check reads the attachments. */
public enum CheckMethodEnum {
    /** Semantic analysis by the rule-corpus service. */
    FGPTAS
}
