package kd.bos.workflow.taskcenter.plugin;

/**
 * Plugin of the mobile page of an approval opinion's details; it works as the approval page
 * base does and counts as a mobile page (getTerminalWay).
 */
public class ApprovalOpinionDetailMobPlugin extends ApprovalPluginNew {

    private static final long serialVersionUID = 1L;
}
