package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a process as the model API shows it: its id, name and kind, and the nodes that follow
 * it.
 */
public class WFFlowElement implements Serializable {

    /**
     * Changing it makes earlier serialized elements unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    /**
     * Serialized with the element, so every node reachable from it is written too.
     */
    private List<WFFlowElement> nextNodes = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The live list, never null; callers link nodes by adding to it.
     */
    public List<WFFlowElement> getNextNodes() {
        return nextNodes;
    }
}
