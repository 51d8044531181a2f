package kd.bos.workflow.bpmn.model;

/**
 * A node that starts a sub-process.
 */
public class CallActivity extends FlowNode {

    protected String entityNumber;

    /**
     * The entity of the bill the sub-process runs on.
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
