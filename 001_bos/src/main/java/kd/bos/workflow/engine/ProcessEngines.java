package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * The process engine of this program, built on first use.
 */
public class ProcessEngines {

    private static ProcessEngine defaultProcessEngine;

    private ProcessEngines() {
    }

    /**
     * This is synchronized so that concurrent first callers build only one configuration. Every
     * later call returns that same engine.
     */
    public static synchronized ProcessEngine getDefaultProcessEngine() {
        if (defaultProcessEngine == null) {
            ProcessEngineConfigurationImpl configuration = new ProcessEngineConfigurationImpl();
            // The lambda captures this one configuration, so the engine always hands out the same
            // instance.
            defaultProcessEngine = () -> configuration;
        }
        return defaultProcessEngine;
    }

    /**
     * Whether the default engine has been built.
     */
    public static synchronized boolean isInitialized() {
        return defaultProcessEngine != null;
    }
}
