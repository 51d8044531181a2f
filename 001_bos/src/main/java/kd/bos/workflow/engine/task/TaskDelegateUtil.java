package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Delegation of tasks: while a delegation is in force, a task of the assignor also goes to the
 * trustee, as a participant that carries the assignor's name as its "trustname".
 */
public class TaskDelegateUtil {

    private static final Log logger = LogFactory.getLog(TaskDelegateUtil.class);

    private TaskDelegateUtil() {
    }

    /**
     * Gives the task again to the trustees of its participants' delegations in force, when its
     * participants were changed back (a withdrawal); a trustee who has the task already is left
     * as is. With sendToDo the new trustees get a to-do.
     */
    public static void recoverTaskDelegate(CommandContext commandContext, Long taskId, Boolean sendToDo,
            String scene) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // An id the task manager does not find returns at once: nothing is logged and no to-do is
        // sent.
        if (task == null) {
            return;
        }
        List<Long> trusteeIds = new ArrayList<>();
        for (IdentityLinkEntity link : task.getIdentityLinks()) {
            // Only participants who hold the task in their own name are followed. Trustee rows
            // carry a trustname, so delegation never chains on to a trustee's own trustee.
            if (!"participant".equals(link.getType())
                    || WfUtils.isNotEmptyString(link.getDynamicObject().get("trustname"))) {
                continue;
            }
            List<DelegateSettingEntity> settings = commandContext.getDelegateSettingEntityManager().findByQueryFilters(
                    new QFilter[] { new QFilter("status", "=", "1"), new QFilter("assignorid", "=", link.getUserId()) },
                    "trusteeid", null);
            for (DelegateSettingEntity setting : settings) {
                Long trusteeId = setting.getTrusteeId();
                // A trustee added earlier in this call, or already a participant, is skipped. So
                // two assignors with one trustee, or a repeated call, add only one row.
                if (trusteeIds.contains(trusteeId) || !commandContext.getIdentityLinkEntityManager()
                        .findIdentityLinkByTaskUserAndType(taskId, trusteeId, "participant").isEmpty()) {
                    continue;
                }
                addTrustee(task, link.getUserId(), trusteeId);
                trusteeIds.add(trusteeId);
            }
        }
        // Logged even when no trustee was added, with an empty list.
        logger.info(String.format("%s: task[%s] delegated again to %s", scene, taskId, trusteeIds));
        // A null sendToDo counts as false. Only trustees added in this call get a to-do, all in
        // one call.
        if (Boolean.TRUE.equals(sendToDo) && !trusteeIds.isEmpty()) {
            commandContext.getMessageService().createToDo(taskId, trusteeIds);
        }
    }

    /**
     * The trustee's participant row and its history (the same id).
     */
    public static void addTrustee(TaskEntity task, Long assignorId, Long trusteeId) {
        // Both names are read now, so a later rename of either user does not change this row.
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("wf_participant");
        link.set("taskid", task.getId());
        link.set("processinstanceid", task.getProcessInstanceId());
        link.set("type", "participant");
        link.set("userid", trusteeId);
        link.set("username", WfUtils.findUserName(trusteeId));
        link.set("trustname", WfUtils.findUserName(assignorId));
        link.set("createdate", WfUtils.now());
        SaveServiceHelper.save(new DynamicObject[] { link });
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("wf_hiparticipant");
        for (String name : link.getPropertyNames()) {
            history.set(name, link.get(name));
        }
        SaveServiceHelper.save(new DynamicObject[] { history });
    }

    /**
     * Whether the user holds the running task for someone who delegated it (a participant of the
     * task that carries a "trustname").
     */
    public static boolean isDelegateTask(Long taskId, Long userId) {
        for (DynamicObject link : BusinessDataServiceHelper.load("wf_participant", "trustname",
                new QFilter[] { new QFilter("taskid", "=", taskId), new QFilter("userid", "=", userId),
                    new QFilter("type", "=", "participant") })) {
            // Any row with a non-empty trustname decides; the user's rows without one are passed
            // over.
            if (WfUtils.isNotEmptyString(link.get("trustname"))) {
                return true;
            }
        }
        return false;
    }
}
