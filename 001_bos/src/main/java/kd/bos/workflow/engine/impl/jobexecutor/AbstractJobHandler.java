package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.log.entity.EventLogEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Runs the jobs of one handler type. A handler overrides the execute method of the kind of job it
 * runs: workflow jobs or business event jobs.
 */
public abstract class AbstractJobHandler {

    /**
     * Named after the runtime subclass, so log lines show which handler wrote them.
     */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * Must match the handler type of the jobs this handler runs; it is also written as the scene
     * of its event logs.
     */
    public abstract String getType();

    public void execute(JobEntity job, String configuration, ExecutionEntity execution,
            CommandContext commandContext) {
        // A handler that runs only event jobs keeps this, so a workflow job sent to it fails here.
        throw new UnsupportedOperationException(getType() + " does not run workflow jobs");
    }

    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
            CommandContext commandContext) {
        throw new UnsupportedOperationException(getType() + " does not run event jobs");
    }

    protected String getStringVal(Object value) {
        // Null stays null instead of becoming the text "null".
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The payload of the job, after its saved request context is restored.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> restoreContext(String configuration) {
        // The request context is restored from the same JSON before the payload is parsed; the
        // returned map still holds that entry, for example "_requestContext_".
        WfUtils.restoreRequestContext(configuration);
        return SerializationUtils.fromJsonString(configuration, Map.class);
    }

    /**
     * The business keys a custom event's JSON names in "businesskey" (comma-separated); an event
     * that names none has the one key "businesskey".
     */
    protected void buildBusinesskeys(String json, List<String> businesskeys) {
        // Null, empty or blank JSON gives no object instead of a parse error.
        JSONObject obj = json == null || json.trim().isEmpty() ? null : JSON.parseObject(json);
        String keys = obj == null ? null : obj.getString("businesskey");
        if (WfUtils.isNotEmpty(keys)) {
            // For example, "a,,b" gives a and b: empty pieces are skipped, but the pieces are not
            // trimmed.
            for (String key : keys.split(",")) {
                if (WfUtils.isNotEmpty(key)) {
                    businesskeys.add(key);
                }
            }
        }
        // Checks the whole list, so keys the caller already put in it also keep the default out.
        if (businesskeys.isEmpty()) {
            businesskeys.add("businesskey");
        }
    }

    /**
     * The log of a service job of the event.
     */
    protected EventLogEntity buildEventLog(EventDispatchContext edContext, EvtJobEntity job) {
        EventLogEntity evtLog = EventLogEsEntityImpl.create();
        evtLog.setScene(getType());
        evtLog.setJobid(job.getId());
        KDBizEvent event = edContext.getEvent();
        if (event != null) {
            evtLog.setEventid(event.getEventId());
            evtLog.setEventnumber(event.getEventNumber());
            // Only entity events carry an entity number and business keys; other events leave them
            // unset.
            if (event instanceof EntityEvent) {
                evtLog.setEntitynumber(((EntityEvent) event).getEntityNumber());
                evtLog.setBusinesskey(WfUtils.listToString(((EntityEvent) event).getBusinesskeys(), ","));
            }
        }
        return evtLog;
    }

    /**
     * The failure of a service job, as told to the people to notify.
     */
    protected String formatExecptionMsg(EvtJobEntity job, EventDispatchContext edContext, Exception e) {
        KDBizEvent event = edContext.getEvent();
        // For example, "[E1] S1 (SV1-42): boom"; a context without an event gives "[] S1 (SV1-42):
        // boom", and an exception without a message ends in "null".
        return String.format("[%s] %s (%s-%s): %s", event == null ? "" : event.getEventNumber(),
                edContext.getSubscriptionNumber(), edContext.getServiceNumber(), job.getId(), e.getMessage());
    }

    /**
     * Tells the users the subscription's error notification names (their ids, comma-separated) that
     * its service failed.
     */
    protected void sendEventErrorMsg(EventDispatchContext edContext, String errorMsg, EvtJobEntity job) {
        String notify = edContext.getErrorNotify();
        // The text "null" counts as no one to notify.
        if (WfUtils.isEmpty(notify) || "null".equals(notify)) {
            return;
        }
        for (String receiver : notify.split(",")) {
            // Only all-digit entries are taken as user ids; any other entry is skipped.
            if (receiver.trim().matches("\\d+")) {
                DynamicObject message = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
                message.set("receiverid", Long.valueOf(receiver.trim()));
                message.set("type", "eventerror");
                message.set("title", edContext.getSubscriptionNumber());
                message.set("content", errorMsg);
                message.set("createdate", new Date());
                // One message is saved per entry, so a receiver listed twice gets two.
                SaveServiceHelper.save(new DynamicObject[] { message });
            }
        }
    }
}
