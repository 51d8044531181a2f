/*
 * Gives read access to one "wf_hiprocinst" row, the history of a process instance. Each getter
 * reads one field of the wrapped dynamic object. No setter is defined in this class, so fields are
 * filled through the dynamic object or the superclass. getProcessInstanceId has no column of its
 * own and reads the row id instead.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricProcessInstanceEntityImpl extends AbstractEntity implements HistoricProcessInstanceEntity {

    public HistoricProcessInstanceEntityImpl() {
        super("wf_hiprocinst");
    }

    public HistoricProcessInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Date getEndTime() {
        // Read straight from the dynamic object as a Date, while the other getters go through the
        // superclass's getLong and getString helpers.
        return dynamicObject.getDate("endtime");
    }

    @Override
    public Long getTestingPlanId() {
        return getLong("testingplanid");
    }

    /**
     * The instance's history has the instance's id.
     */
    @Override
    public Long getProcessInstanceId() {
        return getId();
    }

    @Override
    public Long getProcessDefinitionId() {
        return getLong("processdefinitionid");
    }

    @Override
    public String getEntitynumber() {
        return getString("entitynumber");
    }

    @Override
    public String getBusinessKey() {
        return getString("businesskey");
    }

    @Override
    public String getBillNo() {
        return getString("billno");
    }

    @Override
    public Long getStartUserId() {
        // The starter comes from the starterid column, which is a different field from the
        // creatorid read by getCreatorId.
        return getLong("starterid");
    }

    @Override
    public Long getCreatorId() {
        return getLong("creatorid");
    }

    @Override
    public String getBizTraceNo() {
        return getString("biztraceno");
    }

    @Override
    public String getProcessType() {
        return getString("processtype");
    }

    /**
     * The instance that called this one; 0 or null for a top process.
     */
    @Override
    public Long getSuperProcessInstanceId() {
        return getLong("superprocessinstanceid");
    }

    @Override
    public String getDeleteReason() {
        return getString("deletereason");
    }
}
