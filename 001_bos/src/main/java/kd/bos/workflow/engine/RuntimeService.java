package kd.bos.workflow.engine;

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
}
