package kd.bos.workflow.api;

/**
 * An execution as extensions (plugins, expression functions, business operations) see it.
 */
public interface AgentExecution {

    /**
     * The interface has no setters, so extensions read the execution but cannot change it through
     * it.
     */
    Long getId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getBusinessKey();

    /**
     * The task the execution is at, or null.
     */
    AgentTask getCurrentTask();

    Long getCurrentTaskId();

    /**
     * The name of the event that moved the execution to where it is, or null.
     */
    String getEventName();
}
