package kd.bos.workflow.bpmn.model;

/**
 * An element of a process model, identified by its id.
 */
public abstract class BaseElement {

    /**
     * Null until set; the setter does not check that it is unique.
     */
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
