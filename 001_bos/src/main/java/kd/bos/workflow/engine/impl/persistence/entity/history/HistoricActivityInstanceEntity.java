package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history of an element a process instance passed (entity "wf_hiactinst").
 */
public interface HistoricActivityInstanceEntity extends Entity {

    Long getProcessInstanceId();

    String getEntityNumber();

    String getBusinessKey();
}
