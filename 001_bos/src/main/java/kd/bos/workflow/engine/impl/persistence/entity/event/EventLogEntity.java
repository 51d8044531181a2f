package kd.bos.workflow.engine.impl.persistence.entity.event;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The log of one piece of the event centre's work (entity "wf_eventlogentry").
 */
public interface EventLogEntity extends Entity {

    void setScene(String scene);

    /**
     * The bill's entity number; with setBusinesskey it names the bill the work was done for.
     */
    void setEntitynumber(String entitynumber);

    void setBusinesskey(String businesskey);

    void setEventnumber(String eventnumber);

    void setEventid(Long eventid);

    void setJobid(Long jobid);

    /**
     * The text of the log entry.
     */
    void setContent(String content);
}
