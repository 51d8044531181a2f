// Plain stand-in: reading a process model out of its deployed definition (the model converter) is
// not part of this build. The models are those deployment put into the engine's process definition
// cache, by process definition id.
package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.context.Context;

/**
 * The process models of the deployed process definitions.
 */
public class ProcessDefinitionUtil {

    private ProcessDefinitionUtil() {
    }

    /**
     * The model of the process definition, or null when it is not deployed. A process instance
     * changed on the fly would have a model of its own; none is kept here, so every instance runs
     * on its definition's model.
     */
    public static Process getProcess(Long processDefinitionId, Long processInstanceId) {
        return Context.getProcessEngineConfiguration().getProcessDefinitionCache().get(processDefinitionId);
    }
}
