package kd.bos.workflow.bpmn.model;

/**
 * A node offered for choice in a node's settings, e.g. a node a rejection may send the process
 * back to: the node's id and its name.
 */
public class SelectNodesModel {

    /**
     * Both fields are null until set. Nothing here checks that the id names an existing node.
     */
    private String itemId;
    private String name;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
