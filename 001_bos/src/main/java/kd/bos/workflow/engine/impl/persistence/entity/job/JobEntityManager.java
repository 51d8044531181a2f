/*
 * Declares the insert, lookups and deletion for due jobs. Jobs can be found by execution, process
 * instance, business key or keys, message type, entity numbers and root job.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * The due jobs ("wf_job").
 */
public interface JobEntityManager extends EntityManager<JobEntity> {

    boolean insertJobEntity(JobEntity jobEntity);

    /**
     * The jobs whose lock expired lately and that are not done yet, relocked for another run.
     */
    List<JobEntity> findJobsToExecute(Page page);

    List<JobEntity> findJobsByExecutionId(Long executionId);

    List<JobEntity> findJobsByProcessInstanceId(Long processInstanceId);

    /**
     * An overload of the lookup above that takes an extra fields string.
     */
    List<JobEntity> findJobsByProcessInstanceId(Long processInstanceId, String fields);

    List<JobEntity> findJobByMsgTypeAndBusKey(String[] type, String businessKey);

    /**
     * Returns a single job for the given root job id, not a list; the id matches the rootjobid
     * that AbstractJobEntity exposes.
     */
    JobEntity findLastestJobByRootJobId(Long rootJobId);

    void deleteJobByBusinessKey(String businessKey);

    List<JobEntity> findJobsByProcInstId(Long procInstId, String fields);

    List<JobEntity> findJobsByBusinessKey(String businessKey, String fields);

    List<JobEntity> findJobsByBusinessKeys(List<String> businessKeys, String fields);

    List<JobEntity> findFinshedJobsByBusinessKeys(List<String> businessKeys);

    List<JobEntity> findFinshedJobsByEntityNumbersAndBusinessKeys(List<String> entityNumbers,
            List<String> businessKeys);
}
