// Stand-in of the platform's kd.bos.form.control.Button.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    private final List<ClickListener> listeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** The host's click on the button. */
    public void click() {
        for (ClickListener l : new ArrayList<>(listeners)) {
            l.click(new EventObject(this));
        }
    }
}
