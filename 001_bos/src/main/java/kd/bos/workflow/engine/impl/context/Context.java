package kd.bos.workflow.engine.impl.context;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.agenda.Agenda;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The command contexts of the current thread: the innermost running command's is on top.
 */
public class Context {

    /**
     * A stack per thread: a nested command pushes its own context, and removing it brings the
     * outer one back. Every set needs exactly one remove.
     */
    private static final ThreadLocal<Deque<CommandContext>> commandContextThreadLocal = ThreadLocal
            .withInitial(ArrayDeque::new);

    private Context() {
    }

    public static CommandContext getCommandContext() {
        return commandContextThreadLocal.get().peek();
    }

    public static void setCommandContext(CommandContext commandContext) {
        commandContextThreadLocal.get().push(commandContext);
    }

    public static void removeCommandContext() {
        // On an empty stack this does nothing, and getCommandContext then gives null.
        commandContextThreadLocal.get().poll();
    }

    /**
     * The configuration of the running command, or the default engine's.
     */
    public static ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        CommandContext commandContext = getCommandContext();
        return commandContext != null ? commandContext.getProcessEngineConfiguration()
                : (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
    }

    /**
     * The agenda of the running command's operations.
     */
    public static Agenda getAgenda() {
        // Each call gives a new agenda, so nothing planned on one is seen through another call.
        return new Agenda();
    }
}
