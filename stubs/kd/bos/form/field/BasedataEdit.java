// Stand-in of the platform's kd.bos.form.field.BasedataEdit: a basedata field with its picker (F7)
// listeners and list filter.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** The host opens the picker: each listener in turn. */
    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(e);
        }
    }
}
