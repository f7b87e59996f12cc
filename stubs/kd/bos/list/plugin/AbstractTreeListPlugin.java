// Stand-in of the platform's kd.bos.list.plugin.AbstractTreeListPlugin: a list with a tree. The
// platform fills the tree from the group entity the layout names for it ("group": rows with
// "name" and "parent", under the node "root" titled "rootText"; with "groupFilter" only the rows
// whose field of that name holds the list's value of it) and focuses the root. A node click
// keeps the focus in the page cache (focusNodeId, focusNodeParentId, and the node's text under the
// layout's "textKey") and reloads the list.
package kd.bos.list.plugin;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin
    implements TreeNodeClickListener, TreeNodeQueryListener, SearchEnterListener {
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TreeView tree = (TreeView) e.getSource();
        String nodeId = String.valueOf(e.getNodeId());
        getPageCache().put("focusNodeId", nodeId);
        getPageCache().put("focusNodeParentId", e.getParentNodeId() == null ? "" : e.getParentNodeId().toString());
        JSONObject def = ((FormView) getView()).controlDef(tree.getKey());
        TreeNode node = tree.findNode(nodeId);
        if (def != null && def.getString("textKey") != null && node != null) {
            getPageCache().put(def.getString("textKey"), node.getText());
        }
        ((FormView) getView()).markListDirty();
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
    }

    @Override
    public void search(SearchEnterEvent e) {
    }

    public void initializeTree(EventObject e) {
        TreeView tree = getControl("treeview");
        JSONObject def = ((FormView) getView()).controlDef("treeview");
        if (tree == null || def.getString("group") == null || !tree.getRoots().isEmpty()) {
            return;
        }
        TreeNode root = new TreeNode("", def.getString("root"), def.getString("rootText"));
        root.setIsOpened(true);
        tree.addNode(root);
        String by = def.getString("groupFilter");
        List<DynamicObject> pending = by == null ? new ArrayList<>(Host.get().store.rows(def.getString("group")))
            : Host.get().store.find(def.getString("group"), new QFilter(by, "=", getModel().getValue(by)));
        Set<String> ids = new HashSet<>();
        pending.forEach(r -> ids.add(r.getString("id")));
        boolean added = true;
        while (added) {
            added = false;
            for (Iterator<DynamicObject> it = pending.iterator(); it.hasNext();) {
                DynamicObject row = it.next();
                String parent = row.getString("parent_id");
                String parentId = parent == null || !ids.contains(parent) ? root.getId() : parent;
                if (tree.findNode(parentId) != null) {
                    tree.addNode(new TreeNode(parentId, row.getString("id"), row.getString("name")));
                    it.remove();
                    added = true;
                }
            }
        }
        tree.focusNode(root);
    }

    public void initTreeToolbar(EventObject e) {
    }
}
