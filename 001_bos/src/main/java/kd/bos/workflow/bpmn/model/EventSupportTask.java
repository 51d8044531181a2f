package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that waits for a business event; the event's parameters are offered to later nodes.
 */
public class EventSupportTask extends Task {

    /**
     * Starts as an empty list; it becomes null only if a caller sets null.
     */
    protected List<EventParam> eventParams = new ArrayList<>();

    public List<EventParam> getEventParams() {
        return eventParams;
    }

    public void setEventParams(List<EventParam> eventParams) {
        this.eventParams = eventParams;
    }

    /**
     * The id of the entity whose events the node waits for.
     */
    private String entityId;

    /**
     * Separate from AutoTask's entityId, because this class extends Task, not AutoTask.
     */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
