package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * When the job that finds a bill's process fails, the bill no longer counts as running a process.
 */
public class AddressJobFailListner extends DefaultCommandContextCloseListener {

    private final JobEntity job;

    public AddressJobFailListner(JobEntity job) {
        super("address-job-fail");
        this.job = job;
    }

    @Override
    public void closed(CommandContext commandContext) {
        // Both marks are keyed by the job's entity and business key: the running-job mark and the
        // start-process mark. If either is left behind, the bill still counts as running a
        // process.
        WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(job.getEntityNumber(), job.getBusinessKey());
        WfCacheHelper.removeCurrentStartProcessBusinessKey(job.getEntityNumber(), job.getBusinessKey());
    }
}
