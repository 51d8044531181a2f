package kd.bos.workflow.taskcenter.plugin.validate;

import kd.bos.form.events.CustomEventArgs;

/**
 * Fired by a plugin to an approval page when the form it showed before a submit closed: whether
 * the page goes on to submit the task.
 */
public class BeforeSubmitCustomEventArgsClosedCallBack extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    /**
     * Final: the plugin that fires the event decides the answer. The page only reads it.
     */
    private final boolean doSubmitTask;

    public BeforeSubmitCustomEventArgsClosedCallBack(Object source, String key, String eventName, String eventArgs,
            boolean doSubmitTask) {
        super(source, key, eventName, eventArgs);
        this.doSubmitTask = doSubmitTask;
    }

    public boolean isDoSubmitTask() {
        return doSubmitTask;
    }
}
