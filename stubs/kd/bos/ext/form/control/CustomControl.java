// Stand-in of the host platform: a custom client control; keeps the data pushed to it.
package kd.bos.ext.form.control;

import kd.bos.client.Host;
import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        Host.effect("control data " + key + ": " + Host.text(data));
    }

    public Object getData() {
        return data;
    }
}
