// Stand-in for the host platform's tree model of a tree list: the root node and the current node.
package kd.bos.entity.tree;

public class TreeModel {

    private TreeNode root;
    private Object currentNodeId;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
