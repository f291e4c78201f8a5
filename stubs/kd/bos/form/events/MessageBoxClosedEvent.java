// Stand-in of the host platform: event of an answered confirm box.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;
    private final Object customValue;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, Object customValue) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customValue = customValue;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public Object getCustomVaule() {
        return customValue;
    }
}
