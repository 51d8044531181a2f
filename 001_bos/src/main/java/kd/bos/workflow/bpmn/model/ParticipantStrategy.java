package kd.bos.workflow.bpmn.model;

/**
 * What a node does with the participants it finds: whether it needs exactly one, and whether it
 * may have none.
 */
public class ParticipantStrategy {

    protected boolean singleParticipant;
    protected boolean emptyParticipant;

    public boolean isSingleParticipant() {
        return singleParticipant;
    }

    public void setSingleParticipant(boolean singleParticipant) {
        this.singleParticipant = singleParticipant;
    }

    public boolean isEmptyParticipant() {
        return emptyParticipant;
    }

    public void setEmptyParticipant(boolean emptyParticipant) {
        this.emptyParticipant = emptyParticipant;
    }
}
