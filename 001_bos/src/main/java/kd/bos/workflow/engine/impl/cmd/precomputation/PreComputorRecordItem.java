/*
 * Holds one later node worked out in advance (its id, name, type and handlers) behind the
 * IPreComputorRecordItem getters and setters. It keeps no logic beyond storing the values.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * A later node of a process worked out in advance, with the users who would handle it.
 */
public class PreComputorRecordItem implements IPreComputorRecordItem {

    private String nodeId;
    private ILocaleString nodeName;
    private String nodeType;
    /**
     * Starts as an empty list, so getAssignee gives null only after setAssignee(null). The getter
     * hands out this list itself, so a caller adding to it changes the item.
     */
    private List<Long> assignee = new ArrayList<>();

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public ILocaleString getNodeName() {
        return nodeName;
    }

    @Override
    public void setNodeName(ILocaleString nodeName) {
        this.nodeName = nodeName;
    }

    @Override
    public String getNodeType() {
        return nodeType;
    }

    @Override
    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    @Override
    public List<Long> getAssignee() {
        return assignee;
    }

    @Override
    public void setAssignee(List<Long> assignee) {
        this.assignee = assignee;
    }

    @Override
    public String toString() {
        // For example, nodeId "n1", nodeType "t" and assignee [5, 7] give "n1(t)[5, 7]"; a null
        // field prints as "null".
        return nodeId + "(" + nodeType + ")" + assignee;
    }
}
