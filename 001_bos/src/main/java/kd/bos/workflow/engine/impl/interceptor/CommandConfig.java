package kd.bos.workflow.engine.impl.interceptor;

/**
 * How a command is run: in the caller's context when there is one, or in a new one.
 */
public class CommandConfig {

    /**
     * True for the default config; only transactionRequiresNew gives false.
     */
    private final boolean contextReusePossible;

    public CommandConfig() {
        this(true);
    }

    private CommandConfig(boolean contextReusePossible) {
        this.contextReusePossible = contextReusePossible;
    }

    public boolean isContextReusePossible() {
        return contextReusePossible;
    }

    /**
     * A config that runs the command in a context (and transaction) of its own.
     */
    public CommandConfig transactionRequiresNew() {
        // Returns a new config and leaves this one unchanged, so the shared default config stays
        // reusable.
        return new CommandConfig(false);
    }
}
