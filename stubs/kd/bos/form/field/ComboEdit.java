// Stand-in of the host platform: a combo field control.
package kd.bos.form.field;

import java.util.List;

import kd.bos.client.Host;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        Host.effect("control meta " + key + ": items " + comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
