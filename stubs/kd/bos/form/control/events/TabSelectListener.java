// Stand-in of the platform's kd.bos.form.control.events.TabSelectListener.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
