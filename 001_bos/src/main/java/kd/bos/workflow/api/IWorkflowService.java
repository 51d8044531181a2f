package kd.bos.workflow.api;

/**
 * The workflow service as the platform calls it.
 */
public interface IWorkflowService {
}
