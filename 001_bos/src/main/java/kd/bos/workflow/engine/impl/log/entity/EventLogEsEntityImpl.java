/*
 * Builds a new event log row of "wf_eventlogentry". The private constructor creates the dynamic
 * object and stamps the creation date and the current request's user, and create() is the only way
 * to obtain an instance. Each setter writes one field straight onto the dynamic object, and
 * nothing here saves the row.
 */
package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;

public class EventLogEsEntityImpl extends AbstractEntity implements EventLogEntity {

    private EventLogEsEntityImpl() {
        super("wf_eventlogentry");
        // Construction reads the user id from RequestContext.get(), so an entity can only be
        // created where a request context is available.
        dynamicObject.set("createdate", new Date());
        dynamicObject.set("userid", RequestContext.get().getCurrUserId());
    }

    public static EventLogEntity create() {
        return new EventLogEsEntityImpl();
    }

    @Override
    public void setScene(String scene) {
        dynamicObject.set("scene", scene);
    }

    @Override
    public void setEntitynumber(String entitynumber) {
        dynamicObject.set("entitynumber", entitynumber);
    }

    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set("businesskey", businesskey);
    }

    @Override
    public void setEventnumber(String eventnumber) {
        dynamicObject.set("eventnumber", eventnumber);
    }

    @Override
    public void setEventid(Long eventid) {
        dynamicObject.set("eventid", eventid);
    }

    @Override
    public void setJobid(Long jobid) {
        dynamicObject.set("jobid", jobid);
    }

    @Override
    public void setContent(String content) {
        dynamicObject.set("content", content);
    }
}
