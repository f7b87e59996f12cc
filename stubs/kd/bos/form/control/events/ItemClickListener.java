// Stand-in of the platform's kd.bos.form.control.events.ItemClickListener.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent e) {
    }

    void itemClick(ItemClickEvent e);
}
