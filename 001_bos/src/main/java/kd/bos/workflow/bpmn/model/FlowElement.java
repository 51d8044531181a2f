package kd.bos.workflow.bpmn.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.graph.model.GraphIcon;

/**
 * An element that takes part in the flow of a process: a node or a sequence flow.
 */
public abstract class FlowElement extends BaseElement {

    protected String name;
    /**
     * Distinct from the Java class: a plain FlowNode still carries its stencil name here.
     */
    protected String type;
    /**
     * Starts as an empty HashMap and has no setter, so callers fill it through getDatas(). Key
     * order is not kept.
     */
    protected Map<String, Object> datas = new HashMap<>();
    protected GraphIcon icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * What the element shows when drawn, by name.
     */
    public Map<String, Object> getDatas() {
        return datas;
    }

    /**
     * The icon drawn on the element.
     */
    public GraphIcon getIcon() {
        return icon;
    }

    public void setIcon(GraphIcon icon) {
        this.icon = icon;
    }

    /**
     * The element's kind: the designer stencil it was drawn with, e.g. "UserTask".
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    protected String bizIdentifyKey;

    /**
     * The key that names the element's step of the business.
     */
    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    /**
     * The element's number, as the designer shows it.
     */
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    protected boolean addSign;

    /**
     * Whether the node was added by a countersign (add-sign) of a handler.
     */
    public boolean isAddSign() {
        return addSign;
    }

    public void setAddSign(boolean addSign) {
        this.addSign = addSign;
    }

    /**
     * Null rather than empty when the element has no decisions, so check before iterating.
     */
    protected List<DecisionOption> decisionOptions;

    /**
     * The decisions its handlers choose from (an approval node has them); null for an element
     * without decisions.
     */
    public List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(List<DecisionOption> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }
}
