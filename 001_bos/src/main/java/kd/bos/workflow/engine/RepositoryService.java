package kd.bos.workflow.engine;

/**
 * The engine's Repository service.
 */
public interface RepositoryService {
}
