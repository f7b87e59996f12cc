// Stand-in of the platform's kd.bos.list.plugin.AbstractTreeListPlugin: a list with a tree.
package kd.bos.list.plugin;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin
    implements TreeNodeClickListener, TreeNodeQueryListener, SearchEnterListener {
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
    }

    @Override
    public void search(SearchEnterEvent e) {
    }
}
