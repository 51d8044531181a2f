/*
 * Reads and writes rows of "wf_job" through the load, save and delete helpers inherited from
 * JobTableDAO, and wraps each loaded row in a JobEntityImpl. The update methods load the current
 * row by id, overwrite a few fields and save it again. They do nothing when the row is gone, and
 * they do not read the route key. findExpiredJobs builds a time window from configuration and
 * passes it to findUnfinished. insert saves the jobs one at a time and then hands the whole list
 * to JobUtil.sendJobToMQ.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Direct access to the workflow jobs ("wf_job").
 */
public class JobDAO extends JobTableDAO<JobEntity> {

    public JobDAO() {
        super("wf_job");
    }

    @Override
    protected JobEntity wrap(DynamicObject obj) {
        return new JobEntityImpl(obj);
    }

    public void deleteJob(JobEntity job) {
        delete(job);
    }

    /**
     * Copies the state, the root trace number and the exception message from the job onto its
     * stored row; a job id with no row is skipped without an error.
     */
    public void updateState(String dbRouteKey, ExecuteJob job) {
        DynamicObject obj = load(job.getId());
        if (obj != null) {
            obj.set("state", job.getState());
            obj.set("roottraceno", job.getRootTraceNo());
            obj.set("exceptionmessage", job.getExceptionMessage());
            save(obj);
        }
    }

    public void updateErrorMsg(String dbRouteKey, Long jobId, String error) {
        DynamicObject obj = load(jobId);
        if (obj != null) {
            obj.set("exceptionmessage", error);
            save(obj);
        }
    }

    /**
     * The unfinished jobs whose lock expired within the last "acquireStep" days (default 2).
     */
    public List<JobEntity> findExpiredJobs(String dbRouteKey) {
        Object step = WfConfigurationUtil.getConfigCenterVal("acquireStep");
        GregorianCalendar from = new GregorianCalendar();
        // With acquireStep "3", from moves back three days, so the window is now minus three days
        // up to now. An unset value gives two days, and a value that is not an integer makes
        // parseInt throw NumberFormatException.
        from.add(GregorianCalendar.DAY_OF_MONTH, -(step == null ? 2 : Integer.parseInt(String.valueOf(step))));
        return findUnfinished(new QFilter("lockexpirationtime", ">=", from.getTime()),
            new QFilter("lockexpirationtime", "<=", new Date()));
    }

    /**
     * Saves the jobs made for the entity's operation and sends them on to be run.
     */
    public void insert(List<JobEntity> jobs, String operation, String entityNumber) {
        // All jobs are saved before any is sent, so a failing save stops the loop before anything
        // reaches the queue; operation and entityNumber are not read.
        for (JobEntity job : jobs) {
            save(job.getDynamicObject());
        }
        JobUtil.sendJobToMQ(jobs);
    }
}
