/*
 * Triggers the business event named "<entity>.<operation>" for a batch of bills of one entity. It
 * uses the inherited existEvent to check that such an enabled event exists. It then stores one
 * dispatch job carrying the bill keys and the operation. The job's message is sent only when the
 * command context closes, after the job row has been inserted.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;

/**
 * Triggers the business event of an operation on bills ("&lt;entity&gt;.&lt;operation&gt;"): when
 * the event is enabled, one job dispatches it for all the bills, with the variables, and is sent to
 * the queue once the command ends.
 */
public class EntityEventTriggerCmd extends GetEventTriggerCmd {

    private DynamicObject[] objs;
    private String operation;
    private Map<String, Object> variables;

    public EntityEventTriggerCmd(DynamicObject[] objs, String operation, Map<String, Object> variables) {
        this.objs = objs;
        this.operation = operation;
        this.variables = variables;
    }

    @Override
    public EvtJobEntity execute(CommandContext commandContext) {
        // The entity comes from the first bill only, so objs must be non-empty and the other bills
        // are taken to share its entity; for example, "pur_order" with operation "audit" gives
        // "pur_order.audit".
        String entityNumber = objs[0].getDataEntityType().getName();
        this.eventNumber = String.format("%s.%s", entityNumber, operation);
        // No enabled event: nothing is stored or sent, and the caller gets null.
        if (existEvent(eventNumber) == null) {
            return null;
        }
        // Each bill's primary key becomes one string key, kept in bill order.
        List<String> businesskeys = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            businesskeys.add(String.valueOf(obj.getPkValue()));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("eventType", "entityEvent");
        params.put("eventNumber", eventNumber);
        params.put("entityNumber", entityNumber);
        params.put("businesskeys", businesskeys);
        params.put("operation", operation);
        EvtJobEntity job = commandContext.getEvtJobManager().createEventDispatchJob(params, variables);
        // The same keys are joined with the "," separator into the job's business key.
        job.setBusinessKey(WfUtils.listToString(businesskeys, ","));
        job.setEntityNumber(entityNumber);
        commandContext.getEvtJobEntityManager().insert(job);
        List<EvtJobEntity> jobs = new ArrayList<>();
        jobs.add(job);
        // Sending waits for the close listener; the job is wrapped in a one-element list because
        // JobUtil.sendMqDirect takes a list.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("EntityEventTriggerCmd") {
            @Override
            public void closed(CommandContext commandContext) {
                JobUtil.sendMqDirect(jobs);
            }
        });
        return job;
    }
}
