package kd.bos.workflow.engine.impl.persistence.entity.event;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A log of what the business event centre did with a bill's event.
 */
public interface EventLogEntity extends Entity {

    void setEntitynumber(String entitynumber);

    void setBusinesskey(String businesskey);

    /**
     * Where in the event's handling the log was written.
     */
    void setScene(String scene);

    void setContent(String content);
}
