package kd.bos.workflow.engine;

/**
 * The engine's Management service.
 */
public interface ManagementService {
}
