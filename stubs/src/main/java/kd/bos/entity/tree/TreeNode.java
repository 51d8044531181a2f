// Stand-in for the host platform's tree node: id, parent id, text and children; JSON-serializable.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    /**
     * A tree from nested maps: idKey, nameKey and itemsKey name a map's id, text and child maps;
     * the root node has the given parent id.
     */
    @SuppressWarnings("unchecked")
    public static TreeNode Parse(String parentId, Map<String, Object> data, String idKey, String nameKey,
            String itemsKey) {
        TreeNode node = new TreeNode(parentId, String.valueOf(data.get(idKey)), (String) data.get(nameKey));
        Object items = data.get(itemsKey);
        if (items instanceof List) {
            for (Object item : (List<Object>) items) {
                node.addChild(Parse(node.id, (Map<String, Object>) item, idKey, nameKey, itemsKey));
            }
        }
        return node;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    /** The node of the id in this subtree, looked up at most depth levels down (this node is level 0). */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
