// Stand-in of the host platform: event of an F7 click in a filter grid.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterGridF7ClickEvent extends EventObject {
    private boolean cancel;

    public FilterGridF7ClickEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
