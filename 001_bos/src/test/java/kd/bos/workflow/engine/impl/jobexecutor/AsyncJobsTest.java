/*
 * Drives the workflow job machinery of the default process engine. Jobs are stored as wf_job rows
 * through the job entity manager and passed to WfJobHandler in the shape the scheduler sends. The
 * cases cover completion, a root job held elsewhere, dispatch to the JobDispatcher versus running
 * at once in sync mode, retries into timer jobs and dead letters, the terminate error strategy and
 * a failed start job that alerts the submitter. They also cover recovery of jobs whose lock
 * expired and saving and deleting through ExecuteJobManager.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobDispatcherImpl;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.Rows;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

class AsyncJobsTest {

    private final ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    /**
     * Three retries and no handler configuration, enough for jobs that are expected to succeed.
     */
    private JobEntity storeJob(String handlerType, Long rootJobId) {
        return storeJob(handlerType, rootJobId, 3, null);
    }

    /**
     * The insert runs inside a command because the job entity manager comes from the command
     * context. The job type is always "message". The returned entity carries the id assigned at
     * insert, which the callers use as the wf_job key.
     */
    private JobEntity storeJob(String handlerType, Long rootJobId, int retries, String configuration) {
        return config.getCommandExecutor().execute((Command<JobEntity>) ctx -> {
            JobEntity job = new JobEntityImpl();
            job.setJobType("message");
            job.setJobHandlerType(handlerType);
            job.setRootJobId(rootJobId);
            job.setRetries(retries);
            job.setJobHandlerConfiguration(configuration);
            ctx.getJobEntityManager().insert(job);
            return job;
        });
    }

    /**
     * A handler whose jobs always fail.
     */
    private static class FailingHandler extends AbstractJobHandler {
        private final String type;

        FailingHandler(String type) {
            this.type = type;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public void execute(JobEntity job, String configuration, ExecutionEntity execution,
                kd.bos.workflow.engine.impl.interceptor.CommandContext commandContext) {
            // The message includes the job id, so the assertion on exceptionmessage can tell which
            // job failed.
            throw new IllegalStateException("boom in " + job.getId());
        }
    }

    /**
     * Loads only the id field of the rows where field = value; the callers count them or take the
     * first key.
     */
    private DynamicObject[] rows(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] { new QFilter(field, "=", value) });
    }

    /**
     * Builds what the scheduler would deliver: params "job" holds JobUtil.simplifyJob's map, which
     * carries the "id" key, the message task id is the job id as text, and the body wraps the
     * JobInfo. WfJobHandler then runs synchronously on this thread with the current
     * RequestContext.
     */
    private void runFromScheduler(JobEntity job) {
        JobInfo jobInfo = new JobInfo();
        Map<String, Object> params = new HashMap<>();
        params.put("job", JobUtil.simplifyJob(job));
        jobInfo.setParams(params);
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTaskId(String.valueOf(job.getId()));
        Map<String, Object> body = new HashMap<>();
        body.put("job", jobInfo);
        messageInfo.setBody(body);
        new WfJobHandler().execute(RequestContext.get(), messageInfo, jobInfo);
    }

    /**
     * Reads the state column again from the stored row, so it shows what the handler wrote rather
     * than the in-memory entity.
     */
    private String state(JobEntity job) {
        return BusinessDataServiceHelper.loadSingle(job.getId(), "wf_job").getString("state");
    }

    @Test
    void schedulerRunsAStoredJobToCompletion() {
        JobEntity job = storeJob("async-continuation", null);
        runFromScheduler(job);
        assertEquals(JobStateEnum.COMPLETED.getNumber(), state(job));
    }

    @Test
    void aJobWhoseRootJobIsRunningElsewhereIsDeleted() {
        JobEntity first = storeJob("async-continuation", null);
        JobEntity second = storeJob("async-continuation", first.getId());
        // The key is "wf/jobexecute/" plus the root job id. While it is held, the child job is
        // expected to be deleted rather than run. try-with-resources releases the lock afterwards.
        try (DLock lock = DLock.create("wf/jobexecute/" + first.getId(), "running " + first.getId())) {
            assertTrue(lock.tryLock());
            runFromScheduler(second);
        }
        assertNull(BusinessDataServiceHelper.loadSingle(second.getId(), "wf_job"));
    }

    @Test
    void jobsAreHandedToTheSchedulerOrRunAtOnceInSyncMode() {
        JobDispatcherImpl dispatcher = (JobDispatcherImpl) ServiceFactory.getService(JobDispatcher.class);
        JobEntity job = storeJob("async-continuation", null);
        // Sending a list only dispatches, so the job stays CREATED. The dispatched JobInfo is the
        // last one recorded, with a number built as "WF_" + id + "_SKDJ_S", e.g. "WF_42_SKDJ_S"
        // for id 42.
        JobUtil.sendJobToMQ(java.util.Arrays.asList(job));
        JobInfo info = dispatcher.getDispatched().get(dispatcher.getDispatched().size() - 1);
        assertEquals(JobType.WORKFLOW, info.getJobType());
        assertEquals("WF_" + job.getId() + "_SKDJ_S", info.getNumber());
        assertEquals(job.getId(), ((Map<?, ?>) info.getParams().get("job")).get("id"));
        assertEquals(JobStateEnum.CREATED.getNumber(), state(job));

        // Storing "workflow.runtime.sync" = "true" in wf_confcenter is expected to make
        // sendJobToMQ run the job at once. The dispatched count is compared before and after to
        // show that nothing new reached the dispatcher.
        DynamicObject sync = BusinessDataServiceHelper.newDynamicObject("wf_confcenter");
        sync.set("key", "workflow.runtime.sync");
        sync.set("value", "true");
        SaveServiceHelper.save(new DynamicObject[] { sync });
        int dispatched = dispatcher.getDispatched().size();
        JobEntity syncJob = storeJob("async-continuation", null);
        JobUtil.sendJobToMQ(syncJob);
        assertEquals(dispatched, dispatcher.getDispatched().size());
        assertEquals(JobStateEnum.COMPLETED.getNumber(), state(syncJob));
    }

    @Test
    void aFailedJobIsRetriedThenRetiredOrTerminatesItsProcess() {
        // The failing handler is registered under "test-failing", so jobs stored with that type
        // reach it.
        config.addJobHandler(new FailingHandler("test-failing"));
        JobEntity job = storeJob("test-failing", null);
        runFromScheduler(job);
        DynamicObject failed = BusinessDataServiceHelper.loadSingle(job.getId(), "wf_job");
        assertEquals(JobStateEnum.ERRORED.getNumber(), failed.getString("state"));
        assertTrue(failed.getString("exceptionmessage").contains("boom in " + job.getId()));
        // With 3 retries, the failure is expected to leave the job ERRORED and to create a timer
        // job whose srcjobid is the failed job, with retries 3 - 1 = 2 and a due date in the
        // future.
        DynamicObject retry = BusinessDataServiceHelper.loadSingle(rows("wf_timerjob", "srcjobid", job.getId())[0].getPkValue(), "wf_timerjob");
        assertEquals(2, retry.getInt("retries"));
        assertTrue(retry.getDate("duedate").after(new Date()));

        // With only 1 retry left, the same failure is expected to move the job to wf_deadletterjob
        // and delete its wf_job row.
        JobEntity last = storeJob("test-failing", null, 1, null);
        runFromScheduler(last);
        assertEquals(1, rows("wf_deadletterjob", "srcjobid", last.getId()).length);
        assertNull(BusinessDataServiceHelper.loadSingle(last.getId(), "wf_job"));
    }

    @Test
    void aJobFailingWithTheTerminateHandlerHasTheSchedulerEndItsInstance() {
        config.addJobHandler(new FailingHandler("test-failing"));
        Long procInstId = (Long) Rows.save("wf_hiprocinst").getPkValue();
        Rows.save("wf_execution", "processinstanceid", procInstId);
        // The process instance id is set after storeJob has inserted the row, so the job is
        // updated again in the same command. The payload's errorHandler strategy "terminate" and
        // the dumped request context are what the handler reads on failure.
        JobEntity terminating = config.getCommandExecutor().execute((Command<JobEntity>) ctx -> {
            Map<String, Object> payload = new HashMap<>();
            payload.put("errorHandler", java.util.Collections.singletonMap("strategy", "terminate"));
            payload.put("_requestContext_", WfUtils.dumpRequestContext(RequestContext.get()));
            JobEntity j = storeJob("test-failing", null, 3, SerializationUtils.toJsonString(payload));
            j.setProcessInstanceId(procInstId);
            ctx.getJobEntityManager().update(j);
            return j;
        });
        runFromScheduler(terminating);
        // The failure is expected to leave exactly one new wf_job that points back through
        // srcjobid and carries the TERMINATE_PROCESS handler. Running it is expected to set the
        // instance's end time and delete its executions.
        DynamicObject[] terminate = rows("wf_job", "srcjobid", terminating.getId());
        assertEquals(1, terminate.length);
        JobEntity job = new JobEntityImpl(BusinessDataServiceHelper.loadSingle(terminate[0].getPkValue(), "wf_job"));
        assertEquals(DefaultJobManager.TERMINATE_PROCESS, job.getJobHandlerType());
        runFromScheduler(job);
        assertEquals(JobStateEnum.COMPLETED.getNumber(), state(job));
        assertTrue(BusinessDataServiceHelper.loadSingle(procInstId, "wf_hiprocinst").getDate("endtime") != null);
        assertEquals(0, rows("wf_execution", "processinstanceid", procInstId).length);
    }

    @Test
    void aStartJobFailingForGoodTellsTheSubmitterThatTheBillEnteredNoProcess() {
        config.addJobHandler(new FailingHandler("address-process-event"));
        // User 77 submits the bill, and its id goes into the dumped request context that the
        // failure handling later reads to find whom to notify.
        RequestContext.get().setUserId("77");
        String billId = String.valueOf(Rows.save("er_claim", "billno", "C1").getPkValue());
        Map<String, Object> payload = new HashMap<>();
        payload.put("variables", new HashMap<>());
        payload.put("_requestContext_", WfUtils.dumpRequestContext(RequestContext.get()));
        JobEntity job = config.getCommandExecutor().execute((Command<JobEntity>) ctx -> {
            JobEntity j = storeJob("address-process-event", null, 1, SerializationUtils.toJsonString(payload));
            j.setBusinessKey(billId);
            j.setEntityNumber("er_claim");
            ctx.getJobEntityManager().update(j);
            return j;
        });
        runFromScheduler(job);
        // With 1 retry the start job fails for good. It is expected to leave a wf_processnotexist
        // row for the bill that links to the alarm message sent to user 77, naming bill number
        // "C1".
        DynamicObject notEntered = BusinessDataServiceHelper.loadSingle("wf_processnotexist", "alarmmsgsendlogid",
                new QFilter[] { new QFilter("businesskey", "=", billId) });
        DynamicObject message = BusinessDataServiceHelper.loadSingle(notEntered.get("alarmmsgsendlogid"), "msg_message");
        assertEquals(77L, message.getLong("receiverid"));
        assertTrue(message.getString("content").contains("C1"));
    }

    @Test
    void stuckJobsAreRelockedOrRetired() {
        // One hour in milliseconds: 3 600 000.
        long hour = 3600_000L;
        JobEntity stuck = storeJob("async-continuation", null, 3, null);
        JobEntity exhausted = storeJob("async-continuation", null, 0, null);
        JobEntity old = storeJob("async-continuation", null, 3, null);
        JobEntity done = storeJob("async-continuation", null, 3, null);
        config.getCommandExecutor().execute((Command<Void>) ctx -> {
            for (JobEntity j : new JobEntity[] { stuck, exhausted, old, done }) {
                // The "old" job's lock expired 5 × 24 hours = 432 000 000 ms ago and the others'
                // one hour ago. "done" is also marked COMPLETED.
                j.setLockExpirationTime(new Date(System.currentTimeMillis() - (j == old ? 5 * 24 * hour : hour)));
                if (j == done) {
                    j.setState(JobStateEnum.COMPLETED.getNumber());
                }
                ctx.getJobEntityManager().update(j);
            }
            return null;
        });
        // Only "stuck" is expected back. "exhausted", with 0 retries, goes to dead letter, "done"
        // is complete, and "old" does not come back either. The returned job is relocked: retries
        // drop from 3 to 2 and the lock expiration moves into the future.
        List<JobEntity> found = config.getCommandExecutor()
                .execute((Command<List<JobEntity>>) ctx -> ctx.getJobEntityManager().findJobsToExecute(null));
        assertEquals(1, found.size());
        assertEquals(stuck.getId(), found.get(0).getId());
        DynamicObject relocked = BusinessDataServiceHelper.loadSingle(stuck.getId(), "wf_job");
        assertEquals(2, relocked.getInt("retries"));
        assertTrue(relocked.getDate("lockexpirationtime").after(new Date()));
        assertEquals(1, rows("wf_deadletterjob", "srcjobid", exhausted.getId()).length);
    }

    @Test
    void executeJobManagerSavesAndDeletesByJobKind() {
        JobEntity job = new JobEntityImpl();
        job.setJobHandlerType("async-continuation");
        // saveOrUpdate on a job with no stored row is expected to insert it and give it an id. The
        // delete needs a command context, so it runs inside a command.
        config.getExecuteJobManager().saveOrUpdate(job);
        assertEquals("async-continuation", BusinessDataServiceHelper.loadSingle(job.getId(), "wf_job").getString("jobhandlertype"));
        config.getCommandExecutor().execute((Command<Void>) ctx -> {
            ctx.getExecuteJobManager().delete(job);
            return null;
        });
        assertNull(BusinessDataServiceHelper.loadSingle(job.getId(), "wf_job"));
    }
}
