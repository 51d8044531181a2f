/*
 * Keeps a cached job only when its process instance is the given one.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Finds the jobs of a process instance.
 */
public class SuspendJobsByProcInstMatcher implements CachedEntityMatcher<JobEntity, Long> {

    @Override
    public boolean isRetained(JobEntity entity, Long processInstanceId) {
        // A null id matches nothing, and equals compares the two Long values rather than their
        // references.
        return processInstanceId != null && processInstanceId.equals(entity.getProcessInstanceId());
    }
}
