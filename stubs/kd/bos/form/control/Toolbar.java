// Stand-in of the platform's kd.bos.form.control.Toolbar: the host fires beforeItemClick, then
// itemClick, then runs the operation the item is bound to in the layout.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Returns false when a listener cancelled the click. */
    public boolean click(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.itemClick(event);
        }
        return true;
    }

    /** A click on an item made by the code: the item's events, then its operation. */
    public void itemClick(String itemKey, String operationKey) {
        if (click(itemKey, operationKey) && operationKey != null && !operationKey.isEmpty()) {
            getView().invokeOperation(operationKey);
        }
    }
}
