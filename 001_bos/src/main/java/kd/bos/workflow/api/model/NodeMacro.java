package kd.bos.workflow.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A macro of a node: its number, the node it belongs to, its name and the values it holds.
 */
public class NodeMacro implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeId;
    private String number;
    private String name;
    /**
     * Starts empty and there is no setter, so values are added through the list getItems returns.
     */
    private List<MacroItem> items = new ArrayList<>();

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MacroItem> getItems() {
        return items;
    }
}
