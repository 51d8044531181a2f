package kd.bos.workflow.engine.precomputor;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A later node of a process worked out in advance: the node and the users who would handle it.
 */
public interface IPreComputorRecordItem {

    String getNodeId();

    void setNodeId(String nodeId);

    /**
     * The name is kept per language; the node id is what identifies the node.
     */
    ILocaleString getNodeName();

    void setNodeName(ILocaleString nodeName);

    /**
     * The kind of the node, e.g. "AuditTask".
     */
    String getNodeType();

    void setNodeType(String nodeType);

    /**
     * The users who would handle the node.
     */
    List<Long> getAssignee();

    /**
     * One node may have several handlers, hence a list.
     */
    void setAssignee(List<Long> assignee);
}
