// Plain stand-in: starting a process is BPMN execution, which is not part of this module's code. This
// command creates and schedules the start job of each bill for each enabled process bound to its
// entity and operation; the handler of start jobs starts the instance on the plain execution.
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;

/**
 * Starts the processes an operation on bills triggers: one start job per bill and enabled process
 * definition bound to the bills' entity and the operation, carrying the variables and the request
 * context of the submitter.
 */
public class TryTriggerProcessCmd implements Command<List<JobEntity>> {

    public static final String START_PROCESS = "start-process-event";

    private DynamicObject[] objs;
    private String operation;
    private Map<String, Object> variables;
    private boolean schedule = true;

    public TryTriggerProcessCmd(DynamicObject[] objs, String operation, Map<String, Object> variables) {
        this.objs = objs;
        this.operation = operation;
        this.variables = variables;
    }

    /**
     * Unless scheduled, the start jobs are only made, for the caller to store and send on.
     */
    public TryTriggerProcessCmd(DynamicObject[] objs, String operation, Map<String, Object> variables,
            boolean schedule) {
        this(objs, operation, variables);
        this.schedule = schedule;
    }

    @Override
    public List<JobEntity> execute(CommandContext commandContext) {
        // objs must hold at least one bill, and all of one entity: the entity is read from the
        // first bill only.
        String entityNumber = objs[0].getDataEntityType().getName();
        // Only definitions whose fenable is "enable" and that are bound to this entity and
        // operation; when none match, no job is made.
        List<Long> procDefIds = DB.query(DBRoute.workflow,
                "select a.fid from t_wf_procdef a inner join t_wf_procdefinfo b on a.fid = b.fprocdefid "
                        + "where a.fenable = ? and b.fentitynumber = ? and b.foperation = ?",
                new Object[] { "enable", entityNumber, operation }, rs -> {
                    List<Long> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong("fid"));
                    }
                    return ids;
                });
        List<JobEntity> jobs = new ArrayList<>();
        // One job per bill and definition: 3 bills and 2 definitions make 6 jobs.
        for (DynamicObject obj : objs) {
            for (Long procDefId : procDefIds) {
                JobEntity job = new JobEntityImpl();
                job.setJobType("message");
                job.setJobHandlerType(START_PROCESS);
                job.setProcessDefinitionId(procDefId);
                job.setBusinessKey(String.valueOf(obj.getPkValue()));
                job.setEntityNumber(entityNumber);
                job.setOperation(operation);
                // Each job gets its own copy of the variables, so the request context put in next
                // never reaches the caller's map or another job.
                Map<String, Object> payload = variables == null ? new HashMap<>() : new HashMap<>(variables);
                // HandlerConfig reads the userId of this context back to find whom to tell when
                // the job fails.
                payload.put("_requestContext_", WfUtils.dumpRequestContext(RequestContext.get()));
                job.setJobHandlerConfiguration(SerializationUtils.toJsonString(payload));
                // Unscheduled jobs are still returned, for the caller to store and send on.
                if (schedule) {
                    commandContext.getJobManager().scheduleAsyncJob(job);
                }
                jobs.add(job);
            }
        }
        return jobs;
    }
}
