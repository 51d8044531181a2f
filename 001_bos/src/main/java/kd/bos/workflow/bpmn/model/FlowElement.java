package kd.bos.workflow.bpmn.model;

/**
 * An element that takes part in the flow of a process: a node or a sequence flow.
 */
public abstract class FlowElement extends BaseElement {

    protected String name;
    protected String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
