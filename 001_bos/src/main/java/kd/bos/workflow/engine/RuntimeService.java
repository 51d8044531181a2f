package kd.bos.workflow.engine;

/**
 * The engine's Runtime service.
 */
public interface RuntimeService {
}
