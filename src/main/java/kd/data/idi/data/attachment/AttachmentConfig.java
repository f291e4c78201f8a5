package kd.data.idi.data.attachment;

import kd.data.idi.data.ConfigBean;
import kd.data.idi.data.IDICondition;

/** Config of an ATTACHMENT item. Besides the start condition, its properties are those its detail form writes. */
public class AttachmentConfig extends ConfigBean {

    private IDICondition startCondition;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }
}
