package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

/**
 * Base of the engine's services: they run their work as commands of the default engine.
 */
public class ServiceImpl {

    /**
     * Field initializers run in order, so the configuration is set before the command executor is
     * taken from it. The default engine must already exist when a service is created.
     */
    protected ProcessEngineConfigurationImpl processEngineConfiguration = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    protected CommandExecutor commandExecutor = processEngineConfiguration.getCommandExecutor();
}
