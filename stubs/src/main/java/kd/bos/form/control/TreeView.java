// Stand-in for the host platform's tree view control: nodes added by plugins, a focused node, and
// tree node clicks told to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    /** Replaces the node of the same id (at the top level) with the given one. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId() != null && nodes.get(i).getId().equals(node.getId())) {
                nodes.set(i, node);
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    /** Focuses the node; null focuses none. */
    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node == null ? null : node.getId());
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Stand-in internals: registers a listener of node clicks. */
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(TreeNodeClickListener.class, listener);
    }

    /** Clicks the node, as the user would: it gets the focus and the listeners are told. */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener l : getListeners(TreeNodeClickListener.class)) {
            l.treeNodeClick(e);
        }
    }

    /** Stand-in internals: the top-level nodes shown. */
    public List<TreeNode> getNodes() {
        return nodes;
    }
}
