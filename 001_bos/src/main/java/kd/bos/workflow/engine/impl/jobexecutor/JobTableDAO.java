/*
 * Holds the row access shared by job entities: a subclass names the entity number and wraps a
 * loaded dynamic object into its job type. Load, save and delete go to the platform's business
 * data, save and delete service helpers. findUnfinished reads in two steps: an id-only query
 * sorted by lock expiry, then a full load of each row. The dbRouteKey parameters are accepted but
 * never read.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Direct access to the jobs of one job entity, outside the engine's commands. This program has one
 * database, so every route key reads the same jobs.
 */
public abstract class JobTableDAO<T extends ExecuteJob> {

    /**
     * The entity number that every query, load, save and delete of this DAO goes to.
     */
    private final String entityNumber;

    protected JobTableDAO(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    protected abstract T wrap(DynamicObject obj);

    public T findById(Long id, String dbRouteKey) {
        // A null id returns null without a query; a missing row also yields null rather than an
        // exception.
        DynamicObject obj = id == null ? null : load(id);
        return obj == null ? null : wrap(obj);
    }

    protected void delete(ExecuteJob job) {
        DeleteServiceHelper.delete(entityNumber, new QFilter[] { new QFilter("id", "=", job.getId()) });
    }

    /**
     * Relocks jobs: each row is {lockExpirationTime, lockOwnerId, retries, state, id}.
     */
    public void update(String dbRouteKey, List<Object[]> params) {
        // The job id is at index 4 of each row. Rows whose job no longer exists are skipped, and
        // each found job is saved on its own, so a failure partway leaves the earlier rows already
        // updated.
        for (Object[] row : params) {
            DynamicObject obj = load(row[4]);
            if (obj != null) {
                obj.set("lockexpirationtime", row[0]);
                obj.set("lockownerid", row[1]);
                obj.set("retries", row[2]);
                obj.set("state", row[3]);
                save(obj);
            }
        }
    }

    protected DynamicObject load(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entityNumber);
    }

    protected void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] { obj });
    }

    /**
     * The unfinished jobs that meet the filter, by lock expiry.
     */
    protected List<T> findUnfinished(QFilter... filters) {
        List<QFilter> all = new ArrayList<>(List.of(filters));
        // The state filter is added to the caller's filters, so callers can only narrow the
        // result; jobs in any state other than created, pre-executing or executing are never
        // returned.
        all.add(new QFilter("state", "in", new String[] { JobStateEnum.CREATED.getNumber(),
            JobStateEnum.PREEXECUTING.getNumber(), JobStateEnum.EXECUTING.getNumber() }));
        List<T> jobs = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityNumber, "id", all.toArray(new QFilter[0]),
                "lockexpirationtime asc")) {
            // The first query reads only ids, so each job is reloaded in full here; a row deleted
            // between the two reads is left out of the list.
            DynamicObject full = load(obj.getPkValue());
            if (full != null) {
                jobs.add(wrap(full));
            }
        }
        return jobs;
    }
}
