package kd.bos.workflow.design.batchsetting.plugin;

/**
 * Handles the click on the notice of a batch setting job that went on in the background: the job's
 * end is shown as the share configuration page shows it when the job's form closes.
 */
public class ProcessInfoInitializeTaskClick extends WorkflowShareProceessConfigPlugin {
}
