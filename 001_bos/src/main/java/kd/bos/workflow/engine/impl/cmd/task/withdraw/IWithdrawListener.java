package kd.bos.workflow.engine.impl.cmd.task.withdraw;

/**
 * Told of a withdrawal, to put back what the withdrawn work changed.
 */
public interface IWithdrawListener {

    /**
     * args carry whatever the notifying code passes for this event.
     */
    void onEvent(WithdrawContext withdrawContext, Object... args);
}
