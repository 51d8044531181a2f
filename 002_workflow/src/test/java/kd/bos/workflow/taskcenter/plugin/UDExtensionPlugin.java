package kd.bos.workflow.taskcenter.plugin;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;

/**
 * An extension plugin of an approval page in the tests: notes in the page cache each custom event
 * it is told of, and cancels a submit when the page cache asks it to.
 */
public class UDExtensionPlugin extends AbstractFormPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        // Tests read "told_" plus the event name to learn that the event came.
        getPageCache().put("told_" + e.getEventName(), "true");
        // Any value under "cancelSubmit" cancels the submit and becomes its message.
        if (e instanceof BeforeSubmitCustomEvent && getPageCache().get("cancelSubmit") != null) {
            ((BeforeSubmitCustomEvent) e).setCancel(true);
            ((BeforeSubmitCustomEvent) e).setVerifyInformation(getPageCache().get("cancelSubmit"));
        }
    }
}
