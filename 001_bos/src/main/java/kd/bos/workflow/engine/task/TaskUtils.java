/*
 * Static helpers for a task's records. The two rule-relation methods work through the live
 * CommandContext's managers and need an open command. The read methods query the stored
 * wf_participant, bos_user and wf_task data themselves and take no context. No state is shared
 * between calls.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Helpers of tasks.
 */
public class TaskUtils {

    private TaskUtils() {
    }

    /**
     * Marks the task for the user by the rule type.
     */
    public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
            String ruleType) {
        RuleTaskRelationEntity relation = new RuleTaskRelationEntityImpl();
        relation.setTaskid(taskId);
        relation.setUserid(userId);
        relation.setRuletype(ruleType);
        // The relation's task, user and rule type are set before this lookup. A task that cannot
        // be found still gets its relation inserted, only without the process instance id and
        // subject.
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task != null) {
            relation.setProcinstId(task.getProcessInstanceId());
            relation.setCurrentSubject(task.getSubject());
        }
        commandContext.getRuleTaskRelationEntityManager().insert(relation);
    }

    public static void deleteRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
            String ruleType) {
        // The manager takes the rule type before the user, and the user id as text, unlike this
        // method's own parameter order.
        commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId, ruleType,
                String.valueOf(userId));
    }

    /**
     * The users who handle the task (its "participant" parts).
     */
    public static List<Long> getParticipantIdsByTaskId(Long taskId) {
        // The list is empty when the task has no participant rows. A user with several participant
        // rows on the task appears once per row.
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject link : QueryServiceHelper.query("wf_participant", "userid", new QFilter[] {
            new QFilter("taskid", "=", taskId), new QFilter("type", "=", "participant") })) {
            userIds.add(link.getLong("userid"));
        }
        return userIds;
    }

    /**
     * The user's name ("username") and picture ("avatar"), or null when there is no such user.
     */
    public static Map<String, Object> getUserInfo(Long userId) {
        // This load only checks that the user exists and reads the picture. The name comes from a
        // separate WfUtils.findUserName lookup, not from the loaded name field.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "name,picturefield");
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("username", WfUtils.getLocaleValue(WfUtils.findUserName(userId)));
        info.put("avatar", WfUtils.getAbsAvatarPath(user.get("picturefield")));
        return info;
    }

    /**
     * Whether the running task is suspended, by the engine or by hand.
     */
    public static boolean isTaskSuspended(Long taskId) {
        // The filter matches both the engine's and the custom suspended state. An id absent from
        // wf_task, such as an ended task's, gives false.
        return QueryServiceHelper.exists("wf_task", new QFilter[] { new QFilter("id", "=", taskId),
            new QFilter("suspensionstate", "in", new String[] { ManagementConstants.SUSPENDED.getStateCode(),
                ManagementConstants.CUSTOMSUSPEND.getStateCode() }) });
    }
}
