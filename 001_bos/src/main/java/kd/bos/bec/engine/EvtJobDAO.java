/*
 * Reads and writes rows of "evt_job" through the inherited JobTableDAO, wrapping each loaded row
 * as an EvtJobEntityImpl. It covers deleting a job, copying a job's state and failure message back
 * to its stored row, finding unfinished jobs whose lock has run out, and saving new jobs one by
 * one.
 */
package kd.bos.bec.engine;

import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.jobexecutor.JobTableDAO;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Direct access to the event jobs ("evt_job").
 */
public class EvtJobDAO extends JobTableDAO<EvtJobEntity> {

    public EvtJobDAO() {
        super("evt_job");
    }

    @Override
    protected EvtJobEntity wrap(DynamicObject obj) {
        return new EvtJobEntityImpl(obj);
    }

    public void deleteJob(EvtJobEntity job) {
        delete(job);
    }

    /**
     * Reloads the stored row by the job's id and saves only its state and exception message onto
     * it. If the row is already gone, nothing happens.
     */
    public void updateState(String dbRouteKey, ExecuteJob job) {
        DynamicObject obj = load(job.getId());
        if (obj != null) {
            obj.set("state", job.getState());
            obj.set("exceptionmessage", job.getExceptionMessage());
            save(obj);
        }
    }

    /**
     * The unfinished event jobs whose lock expired.
     */
    public List<EvtJobEntity> findExpiredJobs(String dbRouteKey) {
        // Uses the current time as the cutoff, so a lock that expires exactly now already counts
        // as expired.
        return findUnfinished(new QFilter("lockexpirationtime", "<=", new Date()));
    }

    /**
     * Saves the event jobs made for the entity's operation, on the route.
     */
    public void insert(List<EvtJobEntity> jobs, String operation, String entityNumber, String dbRouteKey) {
        for (EvtJobEntity job : jobs) {
            save(job.getDynamicObject());
        }
    }
}
