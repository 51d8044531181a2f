package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * Ends, removes and hands on tasks. Composed tasks are tasks merged into one composite task; each
 * participant of a composed task names the composite task in its "compositetaskid".
 */
public class TaskHelper {

    /**
     * Whether tasks are composed into the task.
     */
    public static boolean isComposeTask(Long taskId) {
        return QueryServiceHelper.exists("wf_participant",
                new QFilter[] { new QFilter("compositetaskid", "=", taskId) });
    }

    /**
     * Whether the task is composed into a composite task.
     */
    public static boolean isComposedTask(Long taskId) {
        return QueryServiceHelper.exists("wf_participant", new QFilter[] { new QFilter("taskid", "=", taskId),
            new QFilter("compositetaskid", "is not null", null), new QFilter("compositetaskid", "!=", 0L) });
    }

    /**
     * Takes the task out of its composite task.
     */
    public static void clearIdentityCompositeTaskId(Long taskId) {
        DynamicObject[] links = BusinessDataServiceHelper.load("wf_participant", "id,compositetaskid",
                new QFilter[] { new QFilter("taskid", "=", taskId) });
        for (DynamicObject link : links) {
            link.set("compositetaskid", 0L);
        }
        SaveServiceHelper.save(links);
    }

    /**
     * Plans the execution to move on from where it is: a job that continues it runs after the
     * command.
     */
    public void planExecutionOperationAsync(CommandContext commandContext, ExecutionEntity execution) {
        JobEntity job = new JobEntityImpl();
        job.setJobType("message");
        job.setJobHandlerType("async-continuation");
        job.setProcessInstanceId(execution.getProcessInstanceId());
        job.setProcessDefinitionId(execution.getProcessDefinitionId());
        job.setExecutionId(execution.getId());
        job.setBusinessKey(execution.getBusinessKey());
        job.setEntityNumber(execution.getEntityNumber());
        job.setElementId(execution.getActivityId());
        commandContext.getJobManager().scheduleAsyncJob(job);
    }

    /**
     * Skips the task for the user: its variables go to its execution, it ends as skipped by the
     * user, and its execution is planned to move on.
     */
    public void skipTask(TaskEntity task, Long userId, Map<String, Object> variables) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity execution = task.getExecution();
        execution.setVariablesLocal(variables);
        HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager()
                .findById(task.getId());
        if (hiTask != null) {
            hiTask.setAssigneeId(userId);
            commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
        }
        deleteToDo(commandContext, task.getId());
        deleteTask(task.getId(), "skip", false);
        planExecutionOperationAsync(commandContext, execution);
    }

    /**
     * Removes the running task with its participants and variables. Its history ends with the
     * reason, or, with cascade, is removed too.
     */
    public void deleteTask(Long taskId, String deleteReason, boolean cascade) {
        CommandContext commandContext = Context.getCommandContext();
        QFilter[] taskFilter = new QFilter[] { new QFilter("taskid", "=", taskId) };
        commandContext.getIdentityLinkEntityManager().deleteByFilters(taskFilter);
        DeleteServiceHelper.delete("wf_variable", taskFilter);
        commandContext.getTaskEntityManager().delete(taskId);
        HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        if (hiTask == null) {
            return;
        }
        if (cascade) {
            commandContext.getHistoricTaskInstanceEntityManager().delete(taskId);
        } else {
            hiTask.setEndTime(WfUtils.now());
            hiTask.setDeleteReason(deleteReason);
            commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
        }
    }

    /**
     * Notes that the to-do counts of the task's participants change by the type (QuantitySummary);
     * the notes are stored as compensation rows ("wf_quantitycompensation") when the command
     * closes.
     */
    public void gatherAsyncCompensationData(TaskEntity task, String type) {
        CommandContext commandContext = Context.getCommandContext();
        List<DynamicObject> rows = new ArrayList<>();
        for (IdentityLinkEntity link : task.getIdentityLinks()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("wf_quantitycompensation");
            row.set("userid", link.getUserId());
            row.set("taskid", task.getId());
            row.set("entitynumber", task.getEntityNumber());
            row.set("type", type);
            row.set("createdate", WfUtils.now());
            rows.add(row);
        }
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("quantity-compensation") {
            @Override
            public void closed(CommandContext context) {
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            }
        });
    }

    /**
     * Removes the to-dos of the task's users.
     */
    public void deleteToDo(CommandContext commandContext, Long taskId) {
        List<Long> userIds = new ArrayList<>();
        IdentityLinkEntityManager manager = commandContext.getIdentityLinkEntityManager();
        for (IdentityLinkEntity link : manager.findIdentityLinksByTaskId(taskId)) {
            userIds.add(link.getUserId());
        }
        if (!userIds.isEmpty()) {
            commandContext.getMessageService().deleteToDo(taskId, userIds);
        }
    }

    /**
     * Whether the task is with its process's starter and the process approves such a task at
     * once.
     */
    public boolean isStarterSameAsAuditor(TaskEntity task) {
        Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
        return process != null && Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson()) && task.getStarterId() != null
                && task.getParticipants().contains(task.getStarterId());
    }

    /**
     * Approves the execution's task for the user with the decision, as the engine would complete
     * it: the approval comment is written (the node, the decision, and the message given or the
     * automatic approver's), the task ends with the user as its handler, and the execution is
     * planned to move on.
     */
    public void doAutoAudit(ExecutionEntity execution, DecisionOption decision, Long userId, ILocaleString auditMsg) {
        CommandContext commandContext = Context.getCommandContext();
        TaskEntity task = execution.getCurrentTask();
        CommentEntity comment = new CommentEntityImpl();
        comment.setTaskId(task.getId());
        comment.setProcessInstanceId(task.getProcessInstanceId());
        comment.setActivityId(task.getTaskDefinitionKey());
        comment.getDynamicObject().set("activityname", task.getDynamicObject().get("name"));
        comment.setBusinessKey(task.getBusinessKey());
        comment.setUserId(userId);
        if (task.getParentTaskId() != null) {
            comment.setGroupId(String.valueOf(task.getParentTaskId()));
        }
        if (decision != null) {
            comment.setResultNumber(decision.getNumber());
            comment.getDynamicObject().set("result", decision.getName());
            comment.setDecisionType(decision.getAuditType());
        }
        comment.setMessage(auditMsg != null ? auditMsg : WfUtils.getAutoApproverName());
        comment.setStep(QueryServiceHelper.query("wf_hicomment", "id",
                new QFilter[] { new QFilter("processinstanceid", "=", task.getProcessInstanceId()) }).size() + 1);
        comment.setTime(WfUtils.now());
        commandContext.getCommentEntityManager().insert(comment);

        HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(task.getId());
        if (hiTask != null) {
            hiTask.setAssigneeId(userId);
            commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
        }
        deleteToDo(commandContext, task.getId());
        // the links are removed one by one, so that links made by this command are not saved again
        for (IdentityLinkEntity link : task.getIdentityLinks()) {
            commandContext.getIdentityLinkEntityManager().delete(link.getId());
        }
        deleteTask(task.getId(), "completed", false);
        planExecutionOperationAsync(commandContext, execution);
    }

    /**
     * After a task-centre rule transferred the task to the user: when the user started the task's
     * process and the process approves a starter's own tasks at once, the task is approved for the
     * user with the node's default decision.
     */
    public void autoTransferRepeaterApproval(CommandContext commandContext, Long taskId, Long userId) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null || !userId.equals(task.getStarterId()) || !isStarterSameAsAuditor(task)) {
            return;
        }
        FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
                task.getProcessInstanceId(), task.getTaskDefinitionKey());
        DecisionOption decision = element instanceof AuditTask ? WfUtils.getDefaultDecision((AuditTask) element) : null;
        ExecutionEntity execution = task.getExecution();
        execution.setCurrentTask(task);
        doAutoAudit(execution, decision, userId, null);
    }

    /**
     * Checks that the task of the bill may be submitted: not suspended (by the engine or by hand),
     * and still active.
     */
    public static void validateTaskStatus(String billNo, String suspensionState, String activeState) {
        if (ManagementConstants.SUSPENDED.getStateCode().equals(suspensionState)
                || ManagementConstants.CUSTOMSUSPEND.getStateCode().equals(suspensionState)) {
            throw new WFTaskException(WFErrorCode.taskSuspended(), billNo);
        }
        if ("false".equals(activeState)) {
            throw new WFTaskException(WFErrorCode.taskNotExist());
        }
    }
}
