package kd.bos.workflow.taskcenter.plugin;

/**
 * Plugin of the mobile page of the feedback left on a process; it works as the approval page
 * base does and counts as a mobile page (getTerminalWay).
 */
public class FeedbackMobilePlugin extends ApprovalPluginNew {

    /**
     * Fixed so that serialized plugin state keeps matching the class.
     */
    private static final long serialVersionUID = 1L;
}
