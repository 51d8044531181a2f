package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.history.HistoricVariableInstance;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The history of a process variable (entity "wf_hivariable"): it has the variable's id and its
 * last value, and outlives it.
 */
public interface HistoricVariableInstanceEntity extends HistoricVariableInstance, Entity {
}
