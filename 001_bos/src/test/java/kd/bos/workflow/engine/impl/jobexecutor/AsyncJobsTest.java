package kd.bos.workflow.engine.impl.jobexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

class AsyncJobsTest {

    private final ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines
            .getDefaultProcessEngine().getProcessEngineConfiguration();

    private JobEntity storeJob(String handlerType, Long rootJobId) {
        return config.getCommandExecutor().execute((Command<JobEntity>) ctx -> {
            JobEntity job = new JobEntityImpl();
            job.setJobType("message");
            job.setJobHandlerType(handlerType);
            job.setRootJobId(rootJobId);
            ctx.getJobEntityManager().insert(job);
            return job;
        });
    }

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
        try (DLock lock = DLock.create("wf/jobexecute/" + first.getId(), "running " + first.getId())) {
            assertTrue(lock.tryLock());
            runFromScheduler(second);
        }
        assertNull(BusinessDataServiceHelper.loadSingle(second.getId(), "wf_job"));
    }
}
