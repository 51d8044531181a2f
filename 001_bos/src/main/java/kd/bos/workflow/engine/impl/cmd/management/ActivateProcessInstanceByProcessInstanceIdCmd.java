/*
 * Activates a process instance's executions. When cascade is set, it climbs through super
 * executions, so each calling process is activated too, with one recursive command per level.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.workflow.engine.impl.cmd.ActivateProcessInstanceCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Activates a suspended process instance; with cascade, the process that started it as a
 * sub-process is activated too, and so on up.
 */
public class ActivateProcessInstanceByProcessInstanceIdCmd implements Command<Void> {

    protected Long processInstanceId;
    protected boolean cascade;

    public ActivateProcessInstanceByProcessInstanceIdCmd(Long processInstanceId, boolean cascade) {
        this.processInstanceId = processInstanceId;
        this.cascade = cascade;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Activation runs first and regardless of cascade, so the instance's own executions are
        // active even if the lookup below finds no instance.
        new ActivateProcessInstanceCmd(processInstanceId).execute(commandContext);
        if (cascade) {
            ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(processInstanceId);
            // A missing instance, or one with no super execution, ends the climb.
            ExecutionEntity superExecution = processInstance == null ? null : processInstance.getSuperExecution();
            if (superExecution != null) {
                // Each level recurses with cascade true and reuses the same command context. For
                // example, a sub-process started from B, which was itself started from A,
                // activates the sub-process, then B, then A.
                new ActivateProcessInstanceByProcessInstanceIdCmd(superExecution.getProcessInstanceId(), true)
                        .execute(commandContext);
            }
        }
        return null;
    }
}
