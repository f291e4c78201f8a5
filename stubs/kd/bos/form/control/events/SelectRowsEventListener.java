// Stand-in of the host platform: listener of grid row selection.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent e);
}
