package kd.bos.workflow.taskcenter.plugin;

import java.util.List;

/**
 * The handlers chosen on an approval page for a later node: the node's id and the users' ids.
 */
public class DynamicParticipateModel {

    private String nodeId;
    private List<Object> userIds;

    /**
     * The list is kept as given; changes the caller makes to it later are seen here.
     */
    public DynamicParticipateModel(String nodeId, List<Object> userIds) {
        this.nodeId = nodeId;
        this.userIds = userIds;
    }

    public String getNodeId() {
        return nodeId;
    }

    public List<Object> getUserIds() {
        return userIds;
    }
}
