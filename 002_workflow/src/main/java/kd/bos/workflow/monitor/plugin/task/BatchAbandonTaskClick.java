package kd.bos.workflow.monitor.plugin.task;

import kd.bos.workflow.monitor.plugin.WorkflowProcessInstancePlugin;

/**
 * Handles the click on the notice of the batch abandon that went on in the background: the job's
 * end is shown as the monitor list shows it when the job's form closes.
 */
public class BatchAbandonTaskClick extends WorkflowProcessInstancePlugin {
}
