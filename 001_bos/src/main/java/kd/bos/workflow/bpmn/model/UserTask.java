package kd.bos.workflow.bpmn.model;

/**
 * A node handled by people: its participants decide who.
 */
public class UserTask extends Task implements IMessageSupport {

    protected ParticipatantModel participant = new ParticipatantModel();

    public ParticipatantModel getParticipant() {
        return participant;
    }

    public void setParticipant(ParticipatantModel participant) {
        this.participant = participant;
    }

    protected String entityNumber;

    /**
     * The entity of the bill the node handles.
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
