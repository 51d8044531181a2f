package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import kd.bos.form.events.CustomEventArgs;

/**
 * Told to an approval page's plugins after the decision has been submitted.
 */
public class AfterSubmitCustomEvent extends CustomEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterSubmitCustomEvent(Object source, String key, String eventName, String eventArgs) {
        // Carries nothing beyond the custom event's source, key, name and args.
        super(source, key, eventName, eventArgs);
    }
}
