package kd.bos.workflow.bpmn.model;

/**
 * A ready-made approval comment of a node: the decision it goes with and the comment's base data.
 */
public class AuditComment {

    protected String decision;
    /**
     * Boxed, so null means no base data row has been set.
     */
    protected Long basedataid;

    /**
     * The number of the decision the comment is offered for.
     */
    public String getDecision() {
        return decision;
    }

    public void setDecision(String decision) {
        this.decision = decision;
    }

    /**
     * The id of the comment's base data row.
     */
    public Long getBasedataid() {
        return basedataid;
    }

    public void setBasedataid(Long basedataid) {
        this.basedataid = basedataid;
    }
}
