package kd.bos.workflow.taskcenter.plugin;

/**
 * Plugin of the PC page where the handler picks a common approval comment; it works as the
 * approval page base does and counts as a PC page (getTerminalWay).
 */
public class ApprovalPageAuditCommentPlugin extends ApprovalPluginNew {

    /**
     * Fixed so that serialized plugin state keeps matching the class.
     */
    private static final long serialVersionUID = 1L;
}
