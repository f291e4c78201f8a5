// Stand-in of the host platform: listener asked for a list's filters.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
