package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Map;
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
     * The running process instance (its root execution); null when it is not running.
     */
    ExecutionEntity getProcessInstance(Long processInstanceId);

    /**
     * Who takes part in the task.
     */
    List<IdentityLinkEntity> getIdentityLinksByTaskId(Long taskId);

    /**
     * The jobs that start the processes the bills' operation triggers (the scene is logged).
     */
    List<JobEntity> tryTriggerProcess(DynamicObject[] bills, String operation, String scene,
            Map<String, Object> variables);

    /**
     * The business keys of the entity still marked as having a running process job though none
     * of their jobs is left.
     */
    List<String> getEndRunningJobCache(String entityNumber);

    /**
     * Hands the dead jobs of ended process instances over to the failed jobs.
     */
    void scheduleHandleFailedJobs();
}
