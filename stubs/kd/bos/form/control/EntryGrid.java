// Stand-in of the platform's kd.bos.form.control.EntryGrid: the grid of an entry (its key is the
// entry's); holds the selected rows; a row click fires the row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> listeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[] {row};
    }

    /** Selects the row; with clearSelection false the rows selected before stay selected. */
    public void selectRows(int row, boolean clearSelection) {
        if (clearSelection || selectRows.length == 0) {
            selectRows(row);
        } else if (Arrays.stream(selectRows).noneMatch(r -> r == row)) {
            selectRows = Arrays.copyOf(selectRows, selectRows.length + 1);
            selectRows[selectRows.length - 1] = row;
        }
    }

    public void entryRowClick(int row) {
        RowClickEvent e = new RowClickEvent(this);
        for (RowClickEventListener l : new ArrayList<>(listeners)) {
            l.entryRowClick(e);
        }
    }

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    /** The host's entry delete (operation deleteentry): removes the selected rows. */
    public void deleteSelectedRows() {
        getView().getModel().deleteEntryRows(getKey(), selectRows);
        selectRows = new int[0];
    }
}
