/*
 * Maps an event job's fields onto its DynamicObject. Event-specific values have their own columns,
 * while the subscription, event and service ids are read from the inherited execution, process
 * instance and process definition id fields.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntityImpl;

public class EvtJobEntityImpl extends AbstractJobEntityImpl implements EvtJobEntity {

    public EvtJobEntityImpl() {
        // A new job defaults to the "evt_job" type.
        this("evt_job");
    }

    protected EvtJobEntityImpl(String dynObjTypeName) {
        super(dynObjTypeName);
        // The job type "event" is set only on newly created objects. Wrapping a loaded row keeps
        // whatever type it holds.
        setJobType("event");
    }

    public EvtJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Long getRootEventInstId() {
        return getLong("rooteventinstid");
    }

    @Override
    public void setRootEventInstId(Long rootEventInstId) {
        dynamicObject.set("rooteventinstid", rootEventInstId);
    }

    @Override
    public String getBizKey() {
        return getString("bizkey");
    }

    @Override
    public void setBizKey(String bizKey) {
        dynamicObject.set("bizkey", bizKey);
    }

    @Override
    public String getAppNumForSubApp() {
        return getString("appnumforsubapp");
    }

    @Override
    public void setAppNumForSubApp(String appNumForSubApp) {
        dynamicObject.set("appnumforsubapp", appNumForSubApp);
    }

    /**
     * Service jobs keep the subscription in the execution id field.
     */
    @Override
    public Long getSubscriptionId() {
        // Any caller that sets the execution id therefore also sets the subscription seen here,
        // and the same holds for the two getters below.
        return getExecutionId();
    }

    @Override
    public Long getEventId() {
        return getProcessInstanceId();
    }

    @Override
    public Long getServiceId() {
        return getProcessDefinitionId();
    }

    @Override
    public String getSrcTraceId() {
        return getString("srctraceid");
    }

    @Override
    public void setSrcTraceId(String srcTraceId) {
        dynamicObject.set("srctraceid", srcTraceId);
    }
}
