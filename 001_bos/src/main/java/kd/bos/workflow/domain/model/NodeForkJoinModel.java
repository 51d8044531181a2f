package kd.bos.workflow.domain.model;

/**
 * Where a node stands among the forks and joins of its process. The fork structure is the path of
 * forks and branches the node is nested in, their parts joined by "$", so the nodes nested under a
 * fork are the ones whose structure starts with the fork's own structure and "$"; nodes of one
 * branch share the structure.
 */
public class NodeForkJoinModel {

    protected String forkStructure;
    protected String latestForkNode;
    protected String pairForkNodeId;

    /**
     * @param latestForkNode the innermost fork the node is in, or null
     * @param pairForkNodeId for a join, the fork it closes; null for other nodes
     */
    public NodeForkJoinModel(String forkStructure, String latestForkNode, String pairForkNodeId) {
        this.forkStructure = forkStructure;
        this.latestForkNode = latestForkNode;
        this.pairForkNodeId = pairForkNodeId;
    }

    public String getForkStructure() {
        return forkStructure;
    }

    public String getLatestForkNode() {
        return latestForkNode;
    }

    public String getPairForkNodeId() {
        return pairForkNodeId;
    }

    /**
     * Any non-null pair counts as a join, even an empty string.
     */
    public boolean isJoinNode() {
        return pairForkNodeId != null;
    }

    /**
     * The constructor never sets this field, so it stays null unless code that can reach the
     * protected field assigns it.
     */
    protected String latestJoinNode;

    /**
     * The innermost join the node is before, or null.
     */
    public String getLatestJoinNode() {
        return latestJoinNode;
    }
}
