package kd.bos.workflow.engine.impl.interceptor;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.log.RunTimeLog;

/**
 * Runs a command in the current command context when the config allows it, or else in a new
 * context that is closed (its close listeners run) when the command ends. The listeners told that
 * the command is closed run after its context has ended. The thread's run-time log ends with its
 * outermost command.
 */
public class CommandExecutorImpl implements CommandExecutor {

    private final CommandConfig defaultConfig = new CommandConfig();
    private final ProcessEngineConfigurationImpl processEngineConfiguration;

    public CommandExecutorImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public CommandConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public <T> T execute(Command<?> command) {
        return execute(defaultConfig, command);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T execute(CommandConfig config, Command<?> command) {
        CommandContext current = Context.getCommandContext();
        if (current != null && config.isContextReusePossible()) {
            return (T) command.execute(current);
        }
        CommandContext commandContext = new CommandContext(command, processEngineConfiguration);
        Context.setCommandContext(commandContext);
        T result;
        try {
            result = (T) command.execute(commandContext);
            commandContext.close();
        } catch (RuntimeException | Error e) {
            commandContext.closeFailure(e);
            throw e;
        } finally {
            Context.removeCommandContext();
            if (Context.getCommandContext() == null) {
                RunTimeLog.remove();
            }
        }
        // what waits for the command's work to be final runs outside its context
        commandContext.closed();
        return result;
    }
}
