// Stand-in of the platform's kd.bos.form.control.TreeView: holds the nodes the plugins add, the
// focused and the checked nodes; the host's node clicks and expands fire the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final TreeState state = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        clickListeners.add(l);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) {
        queryListeners.add(l);
    }

    public void deleteAllNodes() {
        roots.clear();
        state.checked.clear();
    }

    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : findNode(node.getParentid());
        if (parent != null && parent != node) {
            parent.addChild(node);
        } else {
            roots.add(node);
        }
    }

    public void focusNode(TreeNode node) {
        state.focus = node;
    }

    public void expand(String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node != null) {
            node.setIsOpened(true);
        }
    }

    public TreeState getTreeState() {
        state.tree = this;
        return state;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeNode findNode(String nodeId) {
        for (TreeNode r : roots) {
            TreeNode found = r.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The host's click on a node: it becomes the focus, then the click listeners run. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = findNode(nodeId);
        state.focus = node != null ? node : new TreeNode(parentId, nodeId, null);
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** The host's expand of a node: the query listeners load its children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    public void check(List<String> nodeIds) {
        state.checked.clear();
        state.checked.addAll(nodeIds);
    }

    public static class TreeState {
        private TreeNode focus;
        private final List<String> checked = new ArrayList<>();

        public String getFocusNodeId() {
            return focus == null ? null : focus.getId();
        }

        public Map<String, Object> getFocusNode() {
            if (focus == null) {
                return null;
            }
            Map<String, Object> m = new HashMap<>();
            m.put("id", focus.getId());
            m.put("parentid", focus.getParentid());
            m.put("text", focus.getText());
            return m;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        private TreeView tree;

        /** The checked nodes: id, parentid and text. */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (String id : checked) {
                TreeNode n = tree == null ? null : tree.findNode(id);
                Map<String, Object> m = new HashMap<>();
                m.put("id", id);
                m.put("parentid", n == null ? null : n.getParentid());
                m.put("text", n == null ? null : n.getText());
                nodes.add(m);
            }
            return nodes;
        }
    }
}
