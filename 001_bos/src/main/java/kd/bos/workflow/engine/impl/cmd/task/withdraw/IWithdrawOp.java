package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One way of withdrawing: what is done to the process when a bill or task is withdrawn.
 */
public interface IWithdrawOp {

    /**
     * Runs within the given command context of the withdrawal.
     */
    WithdrawResult withdraw(CommandContext commandContext);
}
