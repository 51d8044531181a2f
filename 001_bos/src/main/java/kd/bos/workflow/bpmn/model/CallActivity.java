package kd.bos.workflow.bpmn.model;

/**
 * A node that starts a sub-process.
 */
public class CallActivity extends FlowNode {

    /**
     * A number, not an id; null until set.
     */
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

    /**
     * The bill summary the flowchart's float layer shows for the node.
     */
    private String floatLayerBillSummary;

    /**
     * The field is private, so subclasses read it only through this getter.
     */
    public String getFloatLayerBillSummary() {
        return floatLayerBillSummary;
    }

    public void setFloatLayerBillSummary(String floatLayerBillSummary) {
        this.floatLayerBillSummary = floatLayerBillSummary;
    }
}
