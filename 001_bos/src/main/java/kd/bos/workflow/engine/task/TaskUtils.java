package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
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
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task != null) {
            relation.setProcinstId(task.getProcessInstanceId());
            relation.setCurrentSubject(task.getSubject());
        }
        commandContext.getRuleTaskRelationEntityManager().insert(relation);
    }

    public static void deleteRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
            String ruleType) {
        commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndTypeAndUserId(taskId, ruleType,
                String.valueOf(userId));
    }

    /**
     * The users who handle the task (its "participant" parts).
     */
    public static List<Long> getParticipantIdsByTaskId(Long taskId) {
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject link : QueryServiceHelper.query("wf_participant", "userid", new QFilter[] {
            new QFilter("taskid", "=", taskId), new QFilter("type", "=", "participant") })) {
            userIds.add(link.getLong("userid"));
        }
        return userIds;
    }
}
