package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history of a process instance (entity "wf_hiprocinst").
 */
public interface HistoricProcessInstanceEntity extends Entity {

    Date getEndTime();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getEntitynumber();

    String getBusinessKey();

    String getBillNo();

    Long getTestingPlanId();

    Long getSuperProcessInstanceId();
}
