// Stand-in of the host platform: a label.
package kd.bos.form.control;

import kd.bos.client.Host;

public class Label extends Control {

    public void setText(String text) {
        Host.effect("control data " + key + ": " + text);
    }
}
