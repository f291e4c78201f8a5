// Stand-in of the host platform: a common filter column of a list; its combo items are shown as a combo field's.
package kd.bos.filter;

import java.util.List;

import kd.bos.client.Host;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn {
    private final String fieldName;

    public CommonFilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        Host.effect("control meta " + fieldName + ": items " + comboItems);
    }
}
