package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.entity.operate.result.OperationResult;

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
     * The running process instance of the id (its root execution), or null.
     */
    ExecutionEntity getProcessInstance(Long processInstanceId);

    /**
     * The logs of how the participants of the bill's process were found, oldest first.
     */
    List<RuntimeParseLogEntity> findAddressParseLog(String entityNumber, String billNoOrBusinessKey);

    /**
     * The users of the node in the process instance: those who took part in its latest task
     * there; none when the instance has not reached the node.
     */
    List<Long> getParticipantByInstanceFirst(String taskId, String nodeId, String businessKey, String entityNumber,
            Long processDefinitionId, Long processInstanceId, String dataEntity);

    /**
     * Who takes part in the task.
     */
    List<IdentityLinkEntity> getIdentityLinksByTaskId(Long taskId);

    /**
     * The jobs that start the processes the bills' operation triggers (the scene is logged), made
     * but not stored: the caller stores them and sends them on (JobDAO.insert).
     */
    List<JobEntity> tryTriggerProcess(DynamicObject[] bills, String operation, String scene,
            Map<String, Object> variables);

    /**
     * The business keys of the entity still marked as having a running process job though none
     * of their jobs is left unfinished.
     */
    List<String> getEndRunningJobCache(String entityNumber);

    /**
     * Hands the dead jobs of ended process instances over to the failed jobs.
     */
    void scheduleHandleFailedJobs();

    /**
     * Who applied for the bill of the process instance: "applierId" and "applierName".
     */
    Map<String, Object> findBizApplierInfoByProcessInstanceId(Long processInstanceId);

    /**
     * Runs the bill operation on the bill of the task.
     */
    OperationResult invokeBusinessOperation(Long taskId, String operation, Map<String, String> variables);
}
