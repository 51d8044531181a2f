package kd.bos.workflow.engine.impl.cmd.task.withdraw;

/**
 * What a withdrawal leads to.
 */
public class WithdrawResult {
}
