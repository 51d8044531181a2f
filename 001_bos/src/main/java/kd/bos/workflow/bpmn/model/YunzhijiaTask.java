package kd.bos.workflow.bpmn.model;

/**
 * An approval node whose handlers work in Yunzhijia; a multi-instance one has a task per handler
 * under one parent task. How the members' votes decide the node is its business model:
 * "passByOne" (one approval passes), "oneVoteVeto" (one rejection rejects) or "voteOnProportion"
 * (the approving share must reach the vote percentage).
 */
public class YunzhijiaTask extends AuditTask {

    protected boolean backToBackVote;
    /**
     * This holds one of the three names in the class comment as a plain string. An unknown name is
     * not refused here.
     */
    protected String businessModel;
    /**
     * This matters for "voteOnProportion". It defaults to 0, and no range is checked.
     */
    protected double votePercentage;
    protected boolean noNeedCountersign;

    /**
     * Whether the members vote without seeing each other's votes.
     */
    public boolean getBackToBackVote() {
        return backToBackVote;
    }

    public void setBackToBackVote(boolean backToBackVote) {
        this.backToBackVote = backToBackVote;
    }

    public String getBusinessModel() {
        return businessModel;
    }

    public void setBusinessModel(String businessModel) {
        this.businessModel = businessModel;
    }

    public double getVotePercentage() {
        return votePercentage;
    }

    public void setVotePercentage(double votePercentage) {
        this.votePercentage = votePercentage;
    }

    /**
     * Whether members need not vote once the node's outcome is settled, or once they approved
     * the same node before.
     */
    public boolean isNoNeedCountersign() {
        return noNeedCountersign;
    }

    public void setNoNeedCountersign(boolean noNeedCountersign) {
        this.noNeedCountersign = noNeedCountersign;
    }
}
