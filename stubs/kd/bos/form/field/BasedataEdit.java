// Stand-in of the host platform: a base-data field control (view detail of its referenced row).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /** Asks the listeners before the referenced row is shown; true when none cancelled. */
    public boolean beforeViewDetail(Object pkId) {
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(this, pkId);
        for (BeforeF7ViewDetailListener l : viewDetailListeners) {
            l.beforeF7ViewDetail(e);
        }
        return !e.isCancel();
    }
}
