/*
 * Holds, for the job a thread runs, its id and repeat model, plus a list that collects jobs to
 * send afterwards; WfTraceType creates it and keeps it with the thread's trace.
 */
package kd.bos.workflow.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * The job the current thread runs, and the jobs to send once it is done.
 */
public class WfJobInfo {

    private final Long currentJobId;
    private final RepeatJobModel repeatJobModel;
    private final List<JobEntity> jobsAfterJobExecute = new ArrayList<>();

    public WfJobInfo(Long currentJobId, RepeatJobModel repeatJobModel) {
        this.currentJobId = currentJobId;
        this.repeatJobModel = repeatJobModel;
    }

    public Long getCurrentJobId() {
        return currentJobId;
    }

    public RepeatJobModel getRepeatJobModel() {
        return repeatJobModel;
    }

    /**
     * The list itself is returned, so callers add to it directly; it starts empty and is never
     * replaced.
     */
    public List<JobEntity> getJobsAfterJobExecute() {
        return jobsAfterJobExecute;
    }
}
