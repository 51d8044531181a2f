package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A connection from one node to the next; in a business flow it also tells how the bills of the
 * two nodes relate.
 */
public class SequenceFlow extends FlowElement {

    /**
     * The refs hold element ids. The resolved nodes are set separately through their own setters,
     * so refs and nodes agree only if both are updated together.
     */
    protected String sourceRef;
    protected String targetRef;
    protected FlowElement sourceFlowElement;
    protected FlowElement targetFlowElement;
    protected BillRelationshipModel billRelationshipModel;
    protected String style;

    public String getSourceRef() {
        return sourceRef;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    public String getTargetRef() {
        return targetRef;
    }

    public void setTargetRef(String targetRef) {
        this.targetRef = targetRef;
    }

    // the nodes are links of the model, named by the refs; written as JSON they would repeat
    // the nodes (and their flows) without end
    @JsonIgnore
    public FlowElement getSourceFlowElement() {
        return sourceFlowElement;
    }

    /**
     * Setting the node does not update sourceRef, and setting sourceRef does not update the node.
     */
    public void setSourceFlowElement(FlowElement sourceFlowElement) {
        this.sourceFlowElement = sourceFlowElement;
    }

    @JsonIgnore
    public FlowElement getTargetFlowElement() {
        return targetFlowElement;
    }

    public void setTargetFlowElement(FlowElement targetFlowElement) {
        this.targetFlowElement = targetFlowElement;
    }

    public BillRelationshipModel getBillRelationshipModel() {
        return billRelationshipModel;
    }

    public void setBillRelationshipModel(BillRelationshipModel billRelationshipModel) {
        this.billRelationshipModel = billRelationshipModel;
    }

    /**
     * How the connection is drawn.
     */
    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * A null condition means the flow has no condition. defaultFlow starts false.
     */
    protected String conditionExpression;
    protected boolean defaultFlow;

    /**
     * The condition under which the flow is taken (the expression of its conditional rule), or
     * null.
     */
    public String getConditionExpression() {
        return conditionExpression;
    }

    public void setConditionExpression(String conditionExpression) {
        this.conditionExpression = conditionExpression;
    }

    /**
     * Whether the flow is taken when no other flow of its node can be.
     */
    public boolean isDefaultFlow() {
        return defaultFlow;
    }

    public void setDefaultFlow(boolean defaultFlow) {
        this.defaultFlow = defaultFlow;
    }
}
