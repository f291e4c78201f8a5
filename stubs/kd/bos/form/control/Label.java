// Stand-in of the host platform: a label.
package kd.bos.form.control;

import kd.bos.client.Host;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        Host.effect("control data " + key + ": " + text);
    }

    public String getText() {
        return text;
    }
}
