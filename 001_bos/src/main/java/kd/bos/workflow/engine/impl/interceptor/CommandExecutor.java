package kd.bos.workflow.engine.impl.interceptor;

/**
 * Runs commands; the result is what the command returns, typed as the caller takes it.
 */
public interface CommandExecutor {

    /**
     * The config the single-argument execute uses.
     */
    CommandConfig getDefaultConfig();

    <T> T execute(CommandConfig config, Command<?> command);

    <T> T execute(Command<?> command);
}
