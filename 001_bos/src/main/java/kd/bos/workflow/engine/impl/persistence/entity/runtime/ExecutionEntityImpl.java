package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;

/**
 * A path of execution through a process instance (entity "wf_execution").
 */
public class ExecutionEntityImpl extends VariableScopeImpl implements DelegateExecution {

    public String getEntityNumber() {
        return getString("entitynumber");
    }
}
