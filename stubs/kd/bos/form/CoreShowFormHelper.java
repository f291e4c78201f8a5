// Stand-in of the host platform: builds list show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {
    public static ListShowParameter createShowListForm(String entity, boolean multi) {
        return ShowFormHelper.createShowListForm(entity, multi);
    }
}
