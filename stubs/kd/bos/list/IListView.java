// Stand-in of the host platform: view of a list.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    void refresh();
}
