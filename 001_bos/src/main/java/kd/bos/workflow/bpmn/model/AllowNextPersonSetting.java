package kd.bos.workflow.bpmn.model;

/**
 * How the handler of a node may name the handlers of the next node: in which scene ("only": when
 * the next node's participants match the way; "assign": at a named next node), by which way
 * ("empty", "mul", "multiorempty", "allow"), the next node named for "assign", and whether the
 * choice is asked again when the node is passed once more.
 */
public class AllowNextPersonSetting {

    protected String allowNextPersonScene;
    protected String allowNextPersonWayAssign;
    protected String sceneNextNodeAssignValue;
    /**
     * A Boolean, so null means the choice was never set, apart from false.
     */
    protected Boolean reAssignPerson;

    public String getAllowNextPersonScene() {
        return allowNextPersonScene;
    }

    /**
     * No setter checks its value against the scenes or ways listed above; any text is kept as it
     * is.
     */
    public void setAllowNextPersonScene(String allowNextPersonScene) {
        this.allowNextPersonScene = allowNextPersonScene;
    }

    public String getAllowNextPersonWayAssign() {
        return allowNextPersonWayAssign;
    }

    public void setAllowNextPersonWayAssign(String allowNextPersonWayAssign) {
        this.allowNextPersonWayAssign = allowNextPersonWayAssign;
    }

    public String getSceneNextNodeAssignValue() {
        return sceneNextNodeAssignValue;
    }

    /**
     * The class settings name this for the "assign" scene; the setter stores it whatever the
     * scene.
     */
    public void setSceneNextNodeAssignValue(String sceneNextNodeAssignValue) {
        this.sceneNextNodeAssignValue = sceneNextNodeAssignValue;
    }

    /**
     * Whether a node passed before no longer lets its handler name the next handlers.
     */
    public Boolean getReAssignPerson() {
        return reAssignPerson;
    }

    public void setReAssignPerson(Boolean reAssignPerson) {
        this.reAssignPerson = reAssignPerson;
    }
}
