package kd.bos.workflow.design.plugin;

/**
 * Handles the click on the notice of the base data reference initialisation that went on in the
 * background: the job's end is shown as the property page shows it when the job's form closes,
 * with the counts of the models done and failed.
 */
public class BaseDataRefRecordInitTaskClick extends WorkflowBpmnModelPropertyPlugin {
}
