/*
 * Copies a consumed event job into a new event job history record property by property, saves the
 * copy, then deletes the running job by its primary key. Business types other than the one handled
 * do nothing.
 */
package kd.bos.workflow.engine.impl.concurrent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Moves finished data out of the busy tables: a consumed event job ("evt_job") goes to the event
 * job history ("evt_hijob"), with its id.
 */
public class ConcurrentDataService {

    public static ConcurrentDataService create() {
        return new ConcurrentDataService();
    }

    public void gatherConcurrentData(String bizKey, ConcurrentBizType type, Object extra) {
        if (type == ConcurrentBizType.BECCONSUMERTRANSFORM) {
            // bizKey must be the job's id in decimal digits; a non-numeric key throws
            // NumberFormatException before anything is read.
            DynamicObject job = BusinessDataServiceHelper.loadSingle(Long.valueOf(bizKey), "evt_job");
            // An id with no running job is skipped without error.
            if (job != null) {
                DynamicObject history = BusinessDataServiceHelper.newDynamicObject("evt_hijob");
                for (String name : job.getPropertyNames()) {
                    history.set(name, job.get(name));
                }
                // The copy is saved before the job is deleted, so a failing save leaves the job in
                // the running table.
                SaveServiceHelper.save(new DynamicObject[] { history });
                DeleteServiceHelper.delete("evt_job", new QFilter[] { new QFilter("id", "=", job.getPkValue()) });
            }
        }
    }
}
