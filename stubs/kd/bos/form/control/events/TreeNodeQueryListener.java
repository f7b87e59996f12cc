// Stand-in of the platform's kd.bos.form.control.events.TreeNodeQueryListener.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent e) {
    }
}
