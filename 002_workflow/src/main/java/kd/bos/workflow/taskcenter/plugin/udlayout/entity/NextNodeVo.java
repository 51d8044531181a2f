package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

/**
 * A node a decision leads to, as the tile approval page lists it: the node's id and the text
 * shown for it (its name and handlers).
 */
public class NextNodeVo {

    /**
     * WFApprovalPageUDTiFullBUS keeps lists of these in the page cache as JSON text.
     */
    private String nextNodeId;
    private String nextNodeText;

    public String getNextNodeId() {
        return nextNodeId;
    }

    public void setNextNodeId(String nextNodeId) {
        this.nextNodeId = nextNodeId;
    }

    public String getNextNodeText() {
        return nextNodeText;
    }

    public void setNextNodeText(String nextNodeText) {
        this.nextNodeText = nextNodeText;
    }
}
