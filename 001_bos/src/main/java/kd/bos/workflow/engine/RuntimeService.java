package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * The engine's Runtime service.
 */
public interface RuntimeService {

    /**
     * The id of the bill's latest process instance that no other process called; null if the
     * bill has none.
     */
    Long getProcInstIdByBusKey(String businessKey);

    /**
     * Suspends the process instance by hand, for the reason.
     */
    void suspendProcessInstanceById(Long processInstanceId, ILocaleString suspendReason);

    /**
     * Activates the suspended process instance, and the instances that called it.
     */
    void activateProcessInstanceById(Long processInstanceId);

    /**
     * The users of the node in the process instance: those who took part in its latest task
     * there; none when the instance has not reached the node.
     */
    List<Long> getParticipantByInstanceFirst(String taskId, String nodeId, String businessKey, String entityNumber,
            Long processDefinitionId, Long processInstanceId, String dataEntity);
}
