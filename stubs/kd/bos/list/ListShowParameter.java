// Stand-in of the host platform: show parameter of a list (entity of its rows, filters, lookup mode).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /**
     * Ignored here, as is setShowTitle below, while the platform's list parameter keeps both for
     * the list it opens.
     */
    public void setMultiSelect(boolean multiSelect) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
