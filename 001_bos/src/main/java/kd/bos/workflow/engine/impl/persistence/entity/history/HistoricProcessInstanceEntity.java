package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history of a process instance (entity "wf_hiprocinst").
 */
public interface HistoricProcessInstanceEntity extends Entity {

    Date getEndTime();

    /**
     * The same value as the entity's own id.
     */
    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getEntitynumber();

    String getBusinessKey();

    String getBillNo();

    Long getTestingPlanId();

    /**
     * Read from the "starterid" field; getCreatorId reads a separate field.
     */
    Long getStartUserId();

    Long getCreatorId();

    /**
     * The number that traces one business through its bills and processes.
     */
    String getBizTraceNo();

    /**
     * The kind of process, e.g. "AuditFlow" or "BizFlow".
     */
    String getProcessType();

    Long getSuperProcessInstanceId();

    /**
     * Why the process ended, when it did not end normally.
     */
    String getDeleteReason();
}
