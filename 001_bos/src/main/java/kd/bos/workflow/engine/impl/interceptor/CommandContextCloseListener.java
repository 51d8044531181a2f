package kd.bos.workflow.engine.impl.interceptor;

/**
 * Told when the command context it is added to closes.
 */
public interface CommandContextCloseListener {

    /**
     * Before the command's work is final.
     */
    void closing(CommandContext commandContext);

    /**
     * After the command's work is final.
     */
    void closed(CommandContext commandContext);

    /**
     * When the command failed.
     */
    void closeFailure(CommandContext commandContext);
}
