/*
 * Keeps at most one trace object per thread in a ThreadLocal: getOrCreate installs one on first
 * demand, get returns it or null, and clear removes it. Callers set the testing flag and the job
 * info on that object; traceType has only a getter here and is never assigned in this class.
 */
package kd.bos.workflow.service;

import kd.bos.workflow.engine.impl.asyncexecutor.RepeatJobModel;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * What the current thread is doing for the workflow: the kind of trace and whether it runs a test.
 */
public class WfTraceType {

    private static final ThreadLocal<WfTraceType> CURRENT = new ThreadLocal<>();

    private String traceType;
    private boolean testing;
    private WfJobInfo jobInfo;

    public static WfTraceType get() {
        return CURRENT.get();
    }

    public static WfTraceType getOrCreate() {
        WfTraceType trace = CURRENT.get();
        if (trace == null) {
            trace = new WfTraceType();
            CURRENT.set(trace);
        }
        return trace;
    }

    public String getTraceType() {
        return traceType;
    }

    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public WfJobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobEntity job, RepeatJobModel repeatJobModel) {
        // Only the job's id is kept, with the repeat model; the ExecuteJob overload stores a null
        // model.
        this.jobInfo = new WfJobInfo(job.getId(), repeatJobModel);
    }

    public void setJobInfo(ExecuteJob job) {
        this.jobInfo = new WfJobInfo(job.getId(), null);
    }

    /**
     * Forgets the trace of the current thread.
     */
    public void clear() {
        // Removes the thread's entry no matter which instance it is called on, so a reused thread
        // starts without a trace.
        CURRENT.remove();
    }
}
