package kd.bos.workflow.service;

/**
 * The core services of the workflow.
 */
public interface IWorkflowCoreService {
}
