// Stand-in of the host platform: listener of F7 clicks in a filter grid.
package kd.bos.form.control.events;

public interface FilterGridF7ClickListener {
    void filterGridF7Click(FilterGridF7ClickEvent e);
}
