package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * A job of the business event centre (entity "evt_job"): dispatching an event, or running one
 * subscription's service.
 */
public interface EvtJobEntity extends ExecuteJob {

    /**
     * History jobs are looked up by this value in EvtHiJobEntityManager.
     */
    Long getRootEventInstId();

    void setRootEventInstId(Long rootEventInstId);

    String getBizKey();

    void setBizKey(String bizKey);

    String getAppNumForSubApp();

    void setAppNumForSubApp(String appNumForSubApp);

    /**
     * Service jobs keep the subscription in the execution id field.
     */
    Long getSubscriptionId();

    /**
     * Service jobs keep the event in the process instance id field.
     */
    Long getEventId();

    /**
     * Service jobs keep the service in the process definition id field.
     */
    Long getServiceId();

    /**
     * The trace of the job that raised the event.
     */
    String getSrcTraceId();

    void setSrcTraceId(String srcTraceId);
}
