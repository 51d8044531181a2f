package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

/**
 * The events an approval page tells its plugins of, as custom events: after it has loaded a task
 * to handle, one the user coordinates or one already handled, and before and after the decision
 * is submitted. A plugin handles those it needs; the others do nothing.
 */
public interface IApproverPageEventListener {

    default void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
    }

    default void afterCreatNewDataForCoordinateCustomEvent(AfterCreatNewDataForCoordinateCustomEvent e) {
    }

    /**
     * Despite its name, this event also covers tasks the user may only view.
     */
    default void afterCreatNewDataForHandledApprovalCustomEvent(AfterCreatNewDataForHandledCustomEvent e) {
    }

    /**
     * The only event whose argument a plugin can write back to: the variables, the cancel flag and
     * its reason.
     */
    default void beforeSubmitCustomEvent(BeforeSubmitCustomEvent e) {
    }

    default void afterSubmitCustomEvent(AfterSubmitCustomEvent e) {
    }
}
