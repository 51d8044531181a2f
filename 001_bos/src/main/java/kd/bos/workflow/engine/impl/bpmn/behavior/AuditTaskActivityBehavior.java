// Plain stand-in: what an approval node does when a process reaches it is BPMN execution, which is
// not part of this build. Here the behaviour makes the node's task for the users chosen for the node
// by an earlier handler, else the node's required persons, with their parts in it, its history and
// their to-dos; automatic circulation and coordination, the same-participant rule, participant
// expressions, roles and the other rules of the node do nothing.
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.agenda.PlainExecution;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;

/**
 * The behaviour of an approval node: it makes the node's task when a process reaches the node.
 */
public class AuditTaskActivityBehavior implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String PARTICIPANT = "participant";

    protected transient Log logger = LogFactory.getLog(getClass());

    protected AuditTask auditTask;

    /**
     * The node, as the user task it is.
     */
    protected UserTask userTask;

    public AuditTaskActivityBehavior(UserTask userTask) {
        // Null when the node is a plain user task.
        this.auditTask = userTask instanceof AuditTask ? (AuditTask) userTask : null;
        this.userTask = userTask;
    }

    /**
     * Makes the node's task at the execution for the users the participant handling names: the
     * task and its history, each user's part in it, and, unless it is skipped or will be approved
     * at once for the same person, the users' to-dos. The task becomes the execution's current
     * task.
     */
    public void execute(DelegateExecution execution) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        List<Long> participants = handleParticipants(userTask.getParticipant(), execution.getBusinessKey(),
                new ParticipantCalculator(), execution);

        TaskEntity task = new TaskEntityImpl();
        task.getDynamicObject().set("executionid", executionEntity.getId());
        task.getDynamicObject().set("processinstanceid", executionEntity.getProcessInstanceId());
        task.getDynamicObject().set("processdefinitionid", executionEntity.getProcessDefinitionId());
        task.getDynamicObject().set("taskdefinitionkey", userTask.getId());
        task.getDynamicObject().set("createdate", WfUtils.now());
        setTaskOtherProperties(task, executionEntity);
        // The task is inserted first, so its history and participant links can use its id.
        commandContext.getTaskEntityManager().insert(task);
        // Copies the task's fields as they are now. Fields set on the task later are not in the
        // history.
        saveHistory("wf_hitaskinst", task.getDynamicObject());
        // A user listed twice gets two parts in the task. The to-do planning still gives that user
        // only one to-do.
        for (Long userId : participants) {
            addParticipant(commandContext, task, userId);
        }
        // The task becomes current before the skip check, so even a skipped task is the
        // execution's current task.
        executionEntity.setCurrentTask(task);

        SkipInfo skipInfo = getSkipInfo(task, executionEntity);
        // A skipped task gets no to-dos, but it stays saved along with its participants.
        if (skipInfo.isSkip()) {
            commandContext.getHistoryManager().recordActivityExecutionType(executionEntity, "skip",
                    skipInfo.getSkipReason());
            return;
        }
        // The to-dos are only planned here. They are made when the command closes.
        if (canCreateTodoWhenSameAuditor(commandContext, execution, task)) {
            planToDoJob(commandContext, task.getId(), execution);
        }
    }

    /**
     * Whether the task is handled by hand; otherwise it is approved at once.
     */
    public boolean isManualProcessing(TaskEntity task, DelegateExecution execution) {
        return doSamePartiRule(execution, task);
    }

    /**
     * The rule that approves a task at once when its handler handled the node before it: not part
     * of this build, so the task is handled by hand.
     */
    protected boolean doSamePartiRule(DelegateExecution execution, TaskEntity task) {
        // Always true, so isManualProcessing is always true here.
        return true;
    }

    /**
     * Fills the new task's fields from the node, the bill and the process instance: its name and
     * kind, the bill, the process's starter, and the approval pages of this build that handle it.
     */
    protected void setTaskOtherProperties(TaskEntity task, ExecutionEntity execution) {
        DynamicObject taskObject = task.getDynamicObject();
        taskObject.set("name", new LocaleString(userTask.getName()));
        taskObject.set("category", userTask.getType());
        taskObject.set("entitynumber", execution.getEntityNumber());
        taskObject.set("businesskey", execution.getBusinessKey());
        taskObject.set("billno", execution.getBillNo());
        taskObject.set("isdisplay", true);
        taskObject.set("suspensionstate", "1");
        taskObject.set("processingpage", "wf_approvalpage_bac");
        taskObject.set("processingmobilepage", "wf_approvalpagemobile_bac");
        HistoricProcessInstanceEntity processInstance = Context.getCommandContext()
                .getHistoricProcessInstanceEntityManager().findById(execution.getProcessInstanceId());
        // With no instance history the task gets no starter.
        if (processInstance != null) {
            taskObject.set("starterid", processInstance.getStartUserId());
        }
    }

    public SkipInfo getSkipInfo(TaskEntity task, ExecutionEntity execution) {
        return DynamicFlowUtil.isSkipTask(userTask, task, execution);
    }

    /**
     * The users of the node: those an earlier handler chose for it ("dynParticipant"), else the
     * node's required persons.
     */
    protected List<Long> handleParticipants(ParticipatantModel participant, String businessKey,
            ParticipantCalculator participantCalculator, DelegateExecution execution) {
        // Chosen users replace the required persons rather than adding to them. With no choice and
        // no participant model the list is empty.
        List<Long> users = PlainExecution.chosenUsers(execution, userTask.getId());
        if (users.isEmpty() && participant != null) {
            users.addAll(participant.getMustPerson());
        }
        return users;
    }

    /**
     * Whether the task's users get to-dos: not when the task will be approved at once for its
     * starter.
     */
    protected boolean canCreateTodoWhenSameAuditor(CommandContext commandContext, DelegateExecution execution,
            TaskEntity task) {
        return !commandContext.getTaskHelper().isStarterSameAsAuditor(task);
    }

    /**
     * Plans the to-dos of the task: when the command closes, each user who still handles the task
     * and has no to-do of it gets one.
     */
    protected void planToDoJob(CommandContext commandContext, Long taskId, DelegateExecution execution) {
        // Runs after the command closes, so parts added or removed later in the same command are
        // taken into account.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("todo-" + taskId) {
            @Override
            public void closed(CommandContext context) {
                List<Long> receivers = new ArrayList<>();
                for (DynamicObject link : QueryServiceHelper.query("wf_participant", "userid", new QFilter[] {
                    new QFilter("taskid", "=", taskId), new QFilter("type", "=", PARTICIPANT) })) {
                    Long userId = link.getLong("userid");
                    // Only "participant" parts count. A user who already has a to-do for the task,
                    // or is already listed, is skipped.
                    if (!receivers.contains(userId) && !QueryServiceHelper.exists("wf_msg_message", new QFilter[] {
                        new QFilter("type", "=", "todo"), new QFilter("taskid", "=", taskId),
                        new QFilter("receiverid", "=", userId) })) {
                        receivers.add(userId);
                    }
                }
                // Nothing is sent when nobody needs a to-do.
                if (!receivers.isEmpty()) {
                    context.getMessageService().createToDo(taskId, receivers);
                }
            }
        });
    }

    /**
     * Plans the node's automatic circulation of the task at the moment ("start"). Automatic
     * circulation is a setting the node models of this build do not carry, so nothing is planned.
     */
    protected void planAutoCirculateJob(CommandContext commandContext, DelegateExecution execution, Long taskId,
            String moment) {
    }

    /**
     * Asks the users to coordinate the task: each gets a "coordinate" part in it and a to-do.
     */
    protected void doAutoCoordinate(CommandContext commandContext, ExecutionEntity execution, AuditTask auditTask,
            Long taskId, List<Long> coordinatorIds) {
        // An empty list saves no parts and makes no to-do.
        if (coordinatorIds.isEmpty()) {
            return;
        }
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        for (Long userId : coordinatorIds) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("wf_participant");
            link.set("taskid", taskId);
            link.set("processinstanceid", task.getProcessInstanceId());
            link.set("type", "coordinate");
            link.set("userid", userId);
            link.set("username", WfUtils.findUserName(userId));
            link.set("createdate", WfUtils.now());
            // Each part and its history are saved one at a time.
            SaveServiceHelper.save(new DynamicObject[] { link });
            saveHistory("wf_hiparticipant", link);
        }
        // The to-dos are made at once, for every coordinator, without checking for existing ones.
        commandContext.getMessageService().createToDo(taskId, coordinatorIds);
    }

    /**
     * Tells the business event centre that the task was made for the users.
     */
    protected void triggerCreateTaskEvent(TaskEntity task, List<Long> participants, CommandContext commandContext) {
        // With the dispatcher disabled no event is sent.
        if (!commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            return;
        }
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("taskId", task.getId());
        eventMap.put("businessKey", task.getBusinessKey());
        eventMap.put("entityNumber", task.getEntityNumber());
        eventMap.put("billNo", task.getBillNo());
        eventMap.put("participants", participants);
        // The event carries the task id, bill key, entity number, bill number and participants as
        // JSON.
        new EventTriggerCmd(TaskEventTypeEnum.TASK_CREATE_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
                .execute(commandContext);
    }

    /**
     * The user's part in the task, kept with the task, and its history (the same id).
     */
    private void addParticipant(CommandContext commandContext, TaskEntity task, Long userId) {
        IdentityLinkEntity link = new IdentityLinkEntityImpl();
        DynamicObject linkObject = link.getDynamicObject();
        linkObject.set("taskid", task.getId());
        linkObject.set("processinstanceid", task.getProcessInstanceId());
        linkObject.set("type", PARTICIPANT);
        linkObject.set("createdate", WfUtils.now());
        link.setUserId(userId);
        link.setUserName(WfUtils.findUserName(userId));
        commandContext.getIdentityLinkEntityManager().insert(link);
        saveHistory("wf_hiparticipant", linkObject);
        // Kept on the task object as well as stored, so the task lists the part within the same
        // command.
        task.getIdentityLinks().add(link);
    }

    /**
     * Stores a copy of the row as its history row.
     */
    private static void saveHistory(String historyEntity, DynamicObject row) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(historyEntity);
        // Copies by property name, taking the row's values as they are at this call.
        for (String name : row.getPropertyNames()) {
            history.set(name, row.get(name));
        }
        SaveServiceHelper.save(new DynamicObject[] { history });
    }
}
