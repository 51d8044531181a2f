package kd.bos.workflow.engine.idempotent;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityImpl;

/**
 * Keeps business work the workflow runs from running twice for the same step: each run has a key
 * (xid) made of what it runs, the execution and the execution's latest element; a run that
 * succeeded is recorded with its result ("wf_idempotent"), so a retry of the step gives that result
 * back.
 */
public class IdempotentHelper {

    private static final String ENTITY = "wf_idempotent";

    private IdempotentHelper() {
    }

    /**
     * Whether runs are kept idempotent; on unless the configuration centre turns it off.
     */
    public static boolean isEnableIdempotent() {
        Object value = WfConfigurationUtil.getConfigCenterVal("workflow.idempotent");
        // Unset means on; any set value other than "true", in any case, turns it off.
        return value == null || "true".equalsIgnoreCase(String.valueOf(value));
    }

    /**
     * The element the execution entered last, or null.
     */
    public static HistoricActivityInstanceEntity getLatestHistoricActivityInstance(AgentExecution execution) {
        // Newest first; the id decides between entries made at the same time.
        DynamicObject[] actInsts = BusinessDataServiceHelper.load("wf_hiactinst", "id,createdate",
                new QFilter[] { new QFilter("executionid", "=", execution.getId()) }, "createdate desc, id desc", 1);
        return actInsts.length == 0 ? null : new HistoricActivityInstanceEntityImpl(actInsts[0]);
    }

    /**
     * The key of a run: what it runs, the execution and its latest element, joined by "_".
     */
    public static String generateXid(StringBuilder what, AgentExecution execution,
            HistoricActivityInstanceEntity actInst) {
        // Appends to the given builder, so the builder is changed. For example "submit", execution
        // 1001 and element 2002 give "submit_1001_2002"; with no element, "submit_1001_0".
        return what.append('_').append(execution.getId()).append('_')
                .append(actInst == null ? "0" : String.valueOf(actInst.getId())).toString();
    }

    /**
     * The scene a run happens in: its kind and the event the execution is in.
     */
    public static String getExecuteScene(String kind, AgentExecution execution) {
        String eventName = execution.getEventName();
        // For example kind "op" in event "end" gives "op@end"; with no event, just the kind.
        return eventName == null ? kind : kind + "@" + eventName;
    }

    public static IdempotentInfo findIdempotentInfoByXid(String xid) {
        DynamicObject row = find(xid);
        // null when the key has no record.
        return row == null ? null : new IdempotentInfo(xid, row.getString("state"), row.getString("result"));
    }

    public static void delete(String xid) {
        // Afterwards the next run with this key runs again.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("xid", "=", xid) });
    }

    public static void success(String xid, String operation, String businessKey, Long processInstanceId,
            String result, HistoricActivityInstanceEntity actInst, String scene) {
        record(xid, "successed", "result", result, operation, businessKey, processInstanceId, actInst, scene);
    }

    public static void fail(String xid, String operation, String businessKey, Long processInstanceId,
            String error, HistoricActivityInstanceEntity actInst, String scene) {
        record(xid, "failed", "errorinfo", error, operation, businessKey, processInstanceId, actInst, scene);
    }

    private static void record(String xid, String state, String field, String value, String operation,
            String businessKey, Long processInstanceId, HistoricActivityInstanceEntity actInst, String scene) {
        // One row per key: a repeated run overwrites the state of the row found instead of adding
        // another.
        DynamicObject row = find(xid);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("xid", xid);
        }
        row.set("state", state);
        // Only this state's field is written; the other keeps what an earlier record put there.
        row.set(field, value);
        row.set("operation", operation);
        row.set("businesskey", businessKey);
        row.set("procinstid", processInstanceId);
        row.set("actinstid", actInst == null ? null : actInst.getId());
        row.set("scene", scene);
        row.set("modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[] { row });
    }

    private static DynamicObject find(String xid) {
        return BusinessDataServiceHelper.loadSingle(ENTITY,
                "id,xid,state,result,errorinfo,operation,businesskey,procinstid,actinstid,scene,modifydate",
                new QFilter[] { new QFilter("xid", "=", xid) });
    }
}
