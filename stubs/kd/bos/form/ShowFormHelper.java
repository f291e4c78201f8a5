// Stand-in of the host platform: builds list show parameters (a modal lookup list of an entity).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entity, boolean multi) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        p.setLookUp(true);
        p.setMultiSelect(multi);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
