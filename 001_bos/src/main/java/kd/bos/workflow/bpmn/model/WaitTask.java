package kd.bos.workflow.bpmn.model;

/**
 * A node that waits for something to happen to a bill of its entity.
 */
public class WaitTask extends Task {

    /**
     * This is null until set. This class does not implement IEntitySupport.
     */
    protected String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
