// Stand-in of the platform's kd.bos.form.control.events.RowClickEventListener.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }
}
