/*
 * A plain row bean for one exception tip of an AIAttachmentConfig: a sequence number, the tip
 * item, localized words, a show flag and a percent. It does not extend ConfigBean, so properties
 * beyond these five are not kept.
 */
package kd.data.idi.data.attachment;

import kd.bos.dataentity.entity.LocaleString;

/** An exception-tip row of an AI attachment check. */
public class ExceptionTip {

    private int seq;
    private ExceptionTipEnum exceptionTipItem;
    private LocaleString mulTipWords;
    private boolean showErrorTips;
    /**
     * A plain int with no range check here; it defaults to 0 when not given.
     */
    private int percent;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public ExceptionTipEnum getExceptionTipItem() {
        return exceptionTipItem;
    }

    public void setExceptionTipItem(ExceptionTipEnum exceptionTipItem) {
        this.exceptionTipItem = exceptionTipItem;
    }

    public LocaleString getMulTipWords() {
        return mulTipWords;
    }

    public void setMulTipWords(LocaleString mulTipWords) {
        this.mulTipWords = mulTipWords;
    }

    public boolean isShowErrorTips() {
        return showErrorTips;
    }

    public void setShowErrorTips(boolean showErrorTips) {
        this.showErrorTips = showErrorTips;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
