package kd.bos.workflow.taskcenter.plugin;

/**
 * Plugin of the PC page where the handler picks the node a rejection goes back to; it works as
 * the approval page base does and counts as a PC page (getTerminalWay).
 */
public class ApprovalPageRejectPlugin extends ApprovalPluginNew {

    /**
     * Fixed so that serialized plugin state keeps matching the class.
     */
    private static final long serialVersionUID = 1L;
}
