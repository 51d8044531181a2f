package kd.bos.workflow.engine;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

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
     * The running process instance (its root execution), or null.
     */
    ExecutionEntity getProcessInstance(Long processInstanceId);

    /**
     * Who applied for the bill of the process instance: "applierId" and "applierName".
     */
    Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId);

    /**
     * Runs the bill operation on the bill of the task.
     */
    OperationResult invokeBusinessOperation(Long taskId, String operation, Map<String, String> variables);
}
