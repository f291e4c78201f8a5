// Stand-in of the host platform: the grid of an entry (selected rows).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class EntryGrid extends Control {
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    /** Selection state of the grid. */
    public class EntryState {
        public int[] getSelectedRows() {
            return selectRows;
        }
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        if (!selectRowsListeners.contains(listener)) {
            selectRowsListeners.add(listener);
        }
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    /** Selects the rows (the model's focus row follows), telling no one. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (view != null && rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[rows.length - 1]);
        }
    }

    /** The model deleted these rows (null = all): they leave the selection, later ones move up, telling no one. */
    public void rowsDeleted(int[] rows) {
        selectRows = rows == null ? new int[0] : Arrays.stream(selectRows).filter(r -> Arrays.binarySearch(rows, r) < 0)
                .map(r -> r - (int) Arrays.stream(rows).filter(d -> d < r).count()).toArray();
    }

    /** The user selects rows: the selection changes and the listeners hear of it. */
    public void select(int... rows) {
        List<Integer> oldRows = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        selectRows(rows);
        SelectRowsEvent e = new SelectRowsEvent(this, oldRows, Arrays.stream(rows).boxed().collect(Collectors.toList()));
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(e);
        }
    }
}
