package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.UserTask;

/**
 * How the current user may open a task on the approval page: what the agent context tells, and
 * the task's node and the process variables the page asked for.
 */
public class TaskHandleContext extends AgentTaskHandleContext {

    private static final long serialVersionUID = 1L;

    private UserTask flowElement;
    /**
     * The map exists from construction and getVaraibles hands out the map itself, so callers fill
     * it in place.
     */
    private Map<String, Object> varaibles = new HashMap<>();

    /**
     * The task's node, when it is a node handled by people.
     */
    public UserTask getFlowElement() {
        return flowElement;
    }

    public void setFlowElement(UserTask flowElement) {
        this.flowElement = flowElement;
    }

    /**
     * The process variables the page asked for, by name.
     */
    public Map<String, Object> getVaraibles() {
        return varaibles;
    }

    /**
     * Gives null both for a name the page did not ask for and for one whose value is null.
     */
    public Object getVaraibleValue(String name) {
        return varaibles.get(name);
    }

    public boolean getForceRejectTask() {
        return isForceRejectTask();
    }
}
