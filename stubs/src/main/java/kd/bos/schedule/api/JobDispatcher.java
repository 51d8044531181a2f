// Stand-in for the host platform's job dispatcher: it hands jobs to the scheduler.
package kd.bos.schedule.api;

public interface JobDispatcher {

    JobDispatchBatchResult dispatchBatch(JobInfo[] jobInfos);
}
