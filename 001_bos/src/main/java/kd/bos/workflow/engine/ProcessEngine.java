package kd.bos.workflow.engine;

/**
 * A process engine: its configuration and services.
 */
public interface ProcessEngine {

    /**
     * This is the only abstract method, so a lambda can serve as the engine, as ProcessEngines
     * does.
     */
    ProcessEngineConfiguration getProcessEngineConfiguration();
}
