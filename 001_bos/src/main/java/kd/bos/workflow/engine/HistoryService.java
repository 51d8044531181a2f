package kd.bos.workflow.engine;

/**
 * The engine's History service.
 */
public interface HistoryService {
}
