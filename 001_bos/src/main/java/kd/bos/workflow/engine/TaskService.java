package kd.bos.workflow.engine;

/**
 * The engine's Task service.
 */
public interface TaskService {
}
