// Stand-in of the host platform: a common filter column of a list.
package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn {

    public CommonFilterColumn(String fieldName) {
    }

    public void setComboItems(List<ComboItem> comboItems) {
    }
}
