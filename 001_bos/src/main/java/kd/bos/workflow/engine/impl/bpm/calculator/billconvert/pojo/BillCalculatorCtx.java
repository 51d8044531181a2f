package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * What a bill calculation works from: the source bills and their entity, the target entity, the
 * nodes the flow connects, the operation to run on new target bills and further variables (such
 * as the bill relation under "conversionInfo").
 */
public class BillCalculatorCtx {

    protected String type;
    /**
     * Starts as an empty map. The getter returns the map itself, so changes made through it reach
     * the context.
     */
    protected Map<String, Object> extraVariable = new HashMap<>();
    /**
     * The node the flow comes from.
     */
    protected FlowElement srcFlowElement;
    /**
     * The node the flow leads to.
     */
    protected FlowElement targetFlowElement;
    /**
     * Source bill primary keys, as strings. Starts empty, and the getter returns the collection
     * itself.
     */
    protected Collection<String> srcPkIds = new ArrayList<>();
    protected String srcEntityNumber;
    protected String tagEntityNumber;
    protected String afterOperation;

    /**
     * The calculator the context is for.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getExtraVariable() {
        return extraVariable;
    }

    /**
     * Replaces the map rather than copying into it, so the caller's map becomes the context's.
     */
    public void setExtraVariable(Map<String, Object> extraVariable) {
        this.extraVariable = extraVariable;
    }

    public FlowElement getSrcFlowElement() {
        return srcFlowElement;
    }

    public void setSrcFlowElement(FlowElement srcFlowElement) {
        this.srcFlowElement = srcFlowElement;
    }

    public FlowElement getTargetFlowElement() {
        return targetFlowElement;
    }

    public void setTargetFlowElement(FlowElement targetFlowElement) {
        this.targetFlowElement = targetFlowElement;
    }

    public Collection<String> getSrcPkIds() {
        return srcPkIds;
    }

    /**
     * Replaces the collection rather than copying into it.
     */
    public void setSrcPkIds(Collection<String> srcPkIds) {
        this.srcPkIds = srcPkIds;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getTagEntityNumber() {
        return tagEntityNumber;
    }

    public void setTagEntityNumber(String tagEntityNumber) {
        this.tagEntityNumber = tagEntityNumber;
    }

    /**
     * The operation run on new target bills: "save", "submit" or "audit".
     */
    public String getAfterOperation() {
        return afterOperation;
    }

    public void setAfterOperation(String afterOperation) {
        this.afterOperation = afterOperation;
    }
}
