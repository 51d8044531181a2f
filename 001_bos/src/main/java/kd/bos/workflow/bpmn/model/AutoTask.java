package kd.bos.workflow.bpmn.model;

/**
 * A node the system handles on its own, on the bills of an entity given by its metadata id.
 */
public class AutoTask extends Task {

    /**
     * A metadata id; null until set.
     */
    protected String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
