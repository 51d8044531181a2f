package kd.bos.bec.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Direct access to the event jobs ("evt_job") of a database, outside the engine's commands. This
 * program has one database, so every route key reads the same jobs.
 */
public class EvtJobDAO {

    private static final String EVT_JOB = "evt_job";

    public EvtJobEntity findById(Long id, String dbRouteKey) {
        DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingle(id, EVT_JOB);
        return obj == null ? null : new EvtJobEntityImpl(obj);
    }

    public void deleteJob(EvtJobEntity job) {
        DeleteServiceHelper.delete(EVT_JOB, new QFilter[] { new QFilter("id", "=", job.getId()) });
    }

    /**
     * Relocks jobs: each row is {lockExpirationTime, lockOwnerId, retries, state, id}.
     */
    public void update(String dbRouteKey, List<Object[]> params) {
        for (Object[] row : params) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(row[4], EVT_JOB);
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
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(job.getId(), EVT_JOB);
        if (obj != null) {
            obj.set("state", job.getState());
            obj.set("exceptionmessage", job.getExceptionMessage());
            SaveServiceHelper.save(new DynamicObject[] { obj });
        }
    }

    /**
     * The unfinished event jobs whose lock expired.
     */
    public List<EvtJobEntity> findExpiredJobs(String dbRouteKey) {
        QFilter[] filters = { new QFilter("lockexpirationtime", "<=", new java.util.Date()),
            new QFilter("state", "in", new String[] { JobStateEnum.CREATED.getNumber(),
                JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() }) };
        List<EvtJobEntity> jobs = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(EVT_JOB, "id", filters, "lockexpirationtime asc")) {
            jobs.add(new EvtJobEntityImpl(obj));
        }
        return jobs;
    }

    /**
     * Saves the event jobs made for the entity's operation, on the route.
     */
    public void insert(List<EvtJobEntity> jobs, String operation, String entityNumber, String dbRouteKey) {
        for (EvtJobEntity job : jobs) {
            SaveServiceHelper.save(new DynamicObject[] { job.getDynamicObject() });
        }
    }
}
