// Stand-in of the host platform: arguments of a custom control event.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private final String eventName;
    private final Object eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, Object eventArgs) {
        super(source);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventName() {
        return eventName;
    }

    public Object getEventArgs() {
        return eventArgs;
    }
}
