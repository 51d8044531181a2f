package kd.bos.workflow.bpmn.model;

/**
 * The rules of an approval node's participants: whether only one participant may be chosen, and
 * whether choosing none is refused.
 */
public class ParticipantStrategy {

    /**
     * Both flags default to false, so a new strategy lets several participants be chosen and lets
     * the choice be empty.
     */
    protected boolean singleParticipant;
    /**
     * True here refuses an empty choice, so read the flag against the getter's comment, not its
     * name.
     */
    protected boolean emptyParticipant;

    /**
     * Whether only one participant may be chosen for the node.
     */
    public boolean isSingleParticipant() {
        return singleParticipant;
    }

    public void setSingleParticipant(boolean singleParticipant) {
        this.singleParticipant = singleParticipant;
    }

    /**
     * Whether the node's participants must not be left empty.
     */
    public boolean isEmptyParticipant() {
        return emptyParticipant;
    }

    public void setEmptyParticipant(boolean emptyParticipant) {
        this.emptyParticipant = emptyParticipant;
    }
}
