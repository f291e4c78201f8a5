package kd.data.idi.data.attachment;

/** What an AI attachment check compares the attachments with. */
public enum CheckAttachmentTypeEnum {
    /** The whole bill's content. */
    CHECKBILLCONTENT
}
