package kd.bos.workflow.engine.impl.interceptor;

/**
 * A named close listener that does nothing until a subclass says otherwise.
 */
public class DefaultCommandContextCloseListener implements CommandContextCloseListener {

    /**
     * A label only; this class never reads it, and several listeners may share one name.
     */
    protected final String name;

    public DefaultCommandContextCloseListener(String name) {
        this.name = name;
    }

    @Override
    public void closing(CommandContext commandContext) {
    }

    @Override
    public void closed(CommandContext commandContext) {
    }

    @Override
    public void closeFailure(CommandContext commandContext) {
    }
}
