// Stand-in of the platform's kd.bos.form.control.EntryGrid: shows the model's entry of the same
// key and keeps the selected rows; the host's row click selects the row and fires the row-click
// listeners.
package kd.bos.form.control;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public void selectRows(int... rows) {
        entryState.selectedRows = rows.length == 1 && rows[0] < 0 ? new int[0] : rows.clone();
    }

    /** A click on a row: the listeners run. */
    public void entryRowClick(int row) {
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** The host's click on the link of a row. */
    public void hyperLinkClick(int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(e);
        }
    }

    /** The grid's state on the client. */
    public static class EntryState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /** Selects the row; with clearSelection false the rows selected before stay selected. */
    public void selectRows(int row, boolean clearSelection) {
        int[] selected = entryState.selectedRows;
        if (clearSelection || selected.length == 0) {
            selectRows(row);
        } else if (Arrays.stream(selected).noneMatch(r -> r == row)) {
            selected = Arrays.copyOf(selected, selected.length + 1);
            selected[selected.length - 1] = row;
            entryState.selectedRows = selected;
        }
    }

    /** The host's entry delete (operation deleteentry): removes the selected rows. */
    public void deleteSelectedRows() {
        getView().getModel().deleteEntryRows(getKey(), entryState.selectedRows);
        entryState.selectedRows = new int[0];
    }
}
