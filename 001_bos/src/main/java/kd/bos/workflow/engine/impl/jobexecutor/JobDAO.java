package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Direct access to the workflow jobs ("wf_job") of a database, outside the engine's commands.
 * This program has one database, so every route key reads the same jobs.
 */
public class JobDAO {

    private static final String WF_JOB = "wf_job";

    public JobEntity findById(Long id, String dbRouteKey) {
        DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingle(id, WF_JOB);
        return obj == null ? null : new JobEntityImpl(obj);
    }

    public void deleteJob(JobEntity job) {
        DeleteServiceHelper.delete(WF_JOB, new QFilter[] { new QFilter("id", "=", job.getId()) });
    }

    /**
     * Relocks jobs: each row is {lockExpirationTime, lockOwnerId, retries, state, id}.
     */
    public void update(String dbRouteKey, List<Object[]> params) {
        for (Object[] row : params) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(row[4], WF_JOB);
            if (obj != null) {
                obj.set("lockexpirationtime", row[0]);
                obj.set("lockownerid", row[1]);
                obj.set("retries", row[2]);
                obj.set("state", row[3]);
                SaveServiceHelper.save(new DynamicObject[] { obj });
            }
        }
    }

    public void updateState(String dbRouteKey, ExecuteJob job) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(job.getId(), WF_JOB);
        if (obj != null) {
            obj.set("state", job.getState());
            obj.set("roottraceno", job.getRootTraceNo());
            obj.set("exceptionmessage", job.getExceptionMessage());
            SaveServiceHelper.save(new DynamicObject[] { obj });
        }
    }

    public void updateErrorMsg(String dbRouteKey, Long jobId, String error) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(jobId, WF_JOB);
        if (obj != null) {
            obj.set("exceptionmessage", error);
            SaveServiceHelper.save(new DynamicObject[] { obj });
        }
    }

    /**
     * The unfinished jobs whose lock expired within the last "acquireStep" days (default 2).
     */
    public List<JobEntity> findExpiredJobs(String dbRouteKey) {
        Object step = WfConfigurationUtil.getConfigCenterVal("acquireStep");
        GregorianCalendar from = new GregorianCalendar();
        from.add(GregorianCalendar.DAY_OF_MONTH, -(step == null ? 2 : Integer.parseInt(String.valueOf(step))));
        QFilter[] filters = { new QFilter("lockexpirationtime", ">=", from.getTime()),
            new QFilter("lockexpirationtime", "<=", new Date()),
            new QFilter("state", "in", new String[] { JobStateEnum.CREATED.getNumber(),
                JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() }) };
        List<JobEntity> jobs = new java.util.ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(WF_JOB, "id", filters, "lockexpirationtime asc")) {
            jobs.add(new JobEntityImpl(obj));
        }
        return jobs;
    }

    /**
     * Saves the jobs made for the entity's operation.
     */
    public void insert(List<JobEntity> jobs, String operation, String entityNumber) {
        for (JobEntity job : jobs) {
            SaveServiceHelper.save(new DynamicObject[] { job.getDynamicObject() });
        }
    }
}
