// Stand-in of the platform's kd.bos.form.control.events.TreeNodeClickListener.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }
}
