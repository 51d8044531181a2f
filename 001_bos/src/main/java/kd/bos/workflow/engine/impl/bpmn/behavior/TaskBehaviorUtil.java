package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * Helpers of the task behaviours.
 */
public class TaskBehaviorUtil {

    private static final String BILLNO = "billno";

    private TaskBehaviorUtil() {
    }

    /**
     * The bill number of the business object, or "" when it cannot be loaded.
     */
    public static String getTaskBillNo(String entityNumber, String businessKey) {
        DynamicObject model = WfUtils.findBusinessObject(businessKey, entityNumber);
        // The bill number is read only from the loaded object, so no entity type is passed.
        return model == null ? "" : getTaskBillNo((MainEntityType) null, model);
    }

    public static String getTaskBillNo(String entityNumber, DynamicObject model) {
        // A null object gives "", the same as a bill that cannot be loaded.
        return model == null ? "" : getTaskBillNo((MainEntityType) null, model);
    }

    public static String getTaskBillNo(MainEntityType type, DynamicObject model) {
        // Only "billno" is read, so the type is never consulted. The object must not be null here.
        // A bill without a number gives "", never null.
        String billNo = model.getString(BILLNO);
        return billNo == null ? "" : billNo;
    }

    /**
     * The key of the control of an extension plugin of a node template: the template's number and
     * the plugin's, joined by "_".
     */
    public static String buildNodeExdNumControlKey(String nodeTemplateNum, String pluginNumber) {
        // Template "T1" and plugin "P2" give "T1_P2"; a null part shows as "null".
        return nodeTemplateNum + "_" + pluginNumber;
    }

    /**
     * The users the node has coordinate its tasks at once. Plain stand-in: automatic coordination
     * is a setting the node models of this build do not carry, so there are none.
     */
    public static List<Long> calcAutoCoordinatorIds(CommandContext commandContext, ExecutionEntity execution,
            TaskEntity task, AuditTask auditTask) {
        // A new list on each call, so callers may add to it. Empty means taskDelegate excludes no
        // coordinator.
        return new ArrayList<>();
    }

    /**
     * Works out the node's check points for its task. Plain stand-in: check points are a setting
     * the node models of this build do not carry, so there is nothing to work out.
     */
    public static void calculateAuditPoint(DelegateExecution execution, AuditTask auditTask) {
    }

    /**
     * Runs the node's task listeners of the assignment of the task to its users.
     */
    public static void dispatchTaskAssignListener(TaskEntity task, String nodeType) {
        // The node is found by the task's definition, instance and key. Listeners run only when it
        // is a user task; any other node type does nothing.
        FlowElement node = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
                task.getProcessInstanceId(), task.getTaskDefinitionKey());
        if (node instanceof UserTask) {
            Context.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(
                    (UserTask) node, task, "assignment", TaskListenerInvocationType.NOTWITHDRAW);
        }
    }

    /**
     * The users the participant delegated to (delegations in force), remembered in the cache by
     * participant for the next call.
     */
    @SuppressWarnings("unchecked")
    public static Set<Long> findTrustParticipants(DelegateSettingEntityManager delegateSettingEntityManager,
            Long participantId, TaskEntity task, Map<Object, Object> trustCache) {
        // The cache is keyed by participant, so each assignor's delegations are queried once per
        // cache. An empty set is cached too, so a participant with no delegations is not queried
        // again.
        Set<Long> trustees = (Set<Long>) trustCache.get(participantId);
        if (trustees == null) {
            trustees = new LinkedHashSet<>();
            // Only settings with status "1" whose assignor is this participant. The set keeps
            // query order and drops duplicate trustees.
            for (DelegateSettingEntity setting : delegateSettingEntityManager.findByQueryFilters(
                    new QFilter[] { new QFilter("status", "=", "1"), new QFilter("assignorid", "=", participantId) },
                    "trusteeid", null)) {
                trustees.add(setting.getTrusteeId());
            }
            trustCache.put(participantId, trustees);
        }
        return trustees;
    }

    /**
     * Gives the task also to the users its participants delegated to, except users who take part
     * in the node already (its participants and automatic coordinators) or have the task.
     */
    public static void taskDelegate(TaskEntity task, List<Long> nodeParticipantIds, List<Long> autoCoordinatorIds) {
        CommandContext commandContext = Context.getCommandContext();
        List<Long> participants = task.getParticipants();
        // Lives for this call only: lookups are reused across this task's participants, never
        // across tasks.
        Map<Object, Object> trustCache = new HashMap<>();
        for (Long participantId : participants) {
            for (Long trusteeId : findTrustParticipants(commandContext.getDelegateSettingEntityManager(),
                    participantId, task, trustCache)) {
                // A trustee is skipped when it is already a participant of the task or of the
                // node, an automatic coordinator, or linked to the task as "participant". The link
                // check queries the store, so it comes last and runs only when the cheaper list
                // checks pass.
                if (participants.contains(trusteeId) || nodeParticipantIds.contains(trusteeId)
                        || autoCoordinatorIds.contains(trusteeId) || !commandContext.getIdentityLinkEntityManager()
                            .findIdentityLinkByTaskUserAndType(task.getId(), trusteeId, "participant").isEmpty()) {
                    continue;
                }
                // The trustee is added on behalf of the participant who delegated.
                TaskDelegateUtil.addTrustee(task, participantId, trusteeId);
            }
        }
    }

    /**
     * The bill operation that validates the bill before a decision of the type is submitted, or
     * null.
     */
    public static String getValidateByAuditTypeForBillSetting(BillSetting billSetting, String auditType) {
        Map<String, String> operations = billSetting.getValidateOperations();
        // A bill setting with no validate operations gives null, the same as no entry for the
        // decision type.
        return operations == null ? null : operations.get(auditType);
    }
}
