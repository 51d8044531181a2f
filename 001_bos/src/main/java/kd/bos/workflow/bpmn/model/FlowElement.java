package kd.bos.workflow.bpmn.model;

/**
 * An element that takes part in the flow of a process: a node or a sequence flow.
 */
public abstract class FlowElement extends BaseElement {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
