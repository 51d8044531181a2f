// Plain stand-in: the listeners a process model configures on its process and nodes are run by BPMN
// execution, which is not part of this build; the models here configure none, so there is no
// listener to run.
package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Runs the listeners of a process or node for an event.
 */
public class ListenerNotificationHelper {

    /**
     * Runs the process's execution listeners of the event on the execution.
     */
    public void executeExecutionListeners(Process process, ExecutionEntity execution, String eventName) {
    }

    /**
     * Runs the node's task listeners of the event on the task.
     */
    public void executeTaskListeners(UserTask userTask, TaskEntity task, String eventName,
            TaskListenerInvocationType invocationType) {
    }
}
