// Plain stand-in: BPMN execution is not part of this build. A process runs here on one path: it
// starts at its start event, follows at each node the first outgoing flow whose condition holds
// (or that has none), else the default flow, makes the task of a user or audit node through
// AuditTaskActivityBehavior, passes through any other node and ends at a node with no outgoing
// flow. Parallel branches, joins, sub-processes, automatic, bill and notify nodes' own work,
// listeners and timers are left out.
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpmn.behavior.AuditTaskActivityBehavior;
import kd.bos.workflow.engine.impl.cmd.management.JumpToNodeCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Starts process instances and moves their executions from node to node.
 */
public class PlainExecution {

    private static final String DYN_PARTICIPANT = "dynParticipant";
    private static final String DYN_TYPE = "dynType";

    private PlainExecution() {
    }

    /**
     * Starts an instance of the definition for the bill, with the current user as its starter: the
     * instance (its root execution), its history and the execution of its path, which then moves
     * on from the start event.
     */
    public static ExecutionEntity start(CommandContext commandContext, Long procDefId, String businessKey,
            String entityNumber, Map<String, Object> variables) {
        ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
        Process process = ProcessDefinitionUtil.getProcess(procDefId, null);
        if (definition == null || process == null) {
            throw new WFEngineException(String.format("process definition [%s] does not exist", procDefId));
        }
        DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
        Object[] fields = { "processdefinitionid", procDefId, "businesskey", businessKey, "entitynumber",
            entityNumber, "billno", bill == null ? null : bill.getString("billno"), "processtype", definition.getType(),
            "startuserid", RequestContext.get().getCurrUserId(), "suspensionstate", "1", "isactive", true,
            "createdate", WfUtils.now() };
        ExecutionEntity instance = newExecution(commandContext, fields, null);
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("wf_hiprocinst");
        for (int i = 0; i < fields.length; i += 2) {
            // the history keeps the starter as "starterid"
            history.set("startuserid".equals(fields[i]) ? "starterid" : (String) fields[i], fields[i + 1]);
        }
        history.set("id", instance.getId());
        history.set("starttime", history.get("createdate"));
        SaveServiceHelper.save(new DynamicObject[] { history });
        if (variables != null) {
            instance.setVariablesLocal(variables);
        }
        ExecutionEntity execution = newExecution(commandContext, fields, instance);
        FlowNode startNode = null;
        for (FlowNode node : process.findFlowElementsOfType(FlowNode.class)) {
            if (startNode == null && (node instanceof StartEvent || node.getIncomingFlows().isEmpty())) {
                startNode = node;
            }
        }
        enter(commandContext, execution, startNode);
        return instance;
    }

    /**
     * Moves the execution on as its job was planned: an instance aborted (a dynType of an abort)
     * ends; a rejected task's execution jumps to the node chosen ("nextNodeId") through
     * JumpToNodeCmd; an execution moved to a node it has not entered yet (by a jump) enters it, the
     * node's task going to its earlier handlers; else the execution leaves its node.
     */
    public static void moveOn(CommandContext commandContext, ExecutionEntity execution) {
        Object dynType = execution.getVariable(DYN_TYPE);
        if (dynType != null && (dynType.toString().startsWith("abort") || dynType.toString().endsWith("Abort"))) {
            end(commandContext, execution, dynType.toString());
            return;
        }
        FlowNode node = (FlowNode) execution.getCurrentFlowElement();
        if ("dynReject".equals(dynType)) {
            execution.removeVariable(DYN_TYPE);
            execution.getDynamicObject().set("currenttaskid", 0L);
            commandContext.getExecutionEntityManager().update(execution);
            new JumpToNodeCmd(execution.getProcessInstanceId(), (String) execution.getVariable("nextNodeId"),
                    node.getId()).execute(commandContext);
            return;
        }
        HistoricActivityInstanceEntity stay = commandContext.getHistoricActivityInstanceEntityManager()
                .findById(execution.getCurrentActInstId());
        if (stay != null && node.getId().equals(stay.getActivityId())) {
            leave(commandContext, execution, node);
            return;
        }
        if (stay != null && stay.getEndTime() == null) {
            stay.setEndTime(WfUtils.now());
            commandContext.getHistoricActivityInstanceEntityManager().update(stay);
        }
        List<Long> handlers = earlierHandlers(execution.getProcessInstanceId(), node.getId());
        if (!handlers.isEmpty()) {
            setChosenUsers(execution, node.getId(), handlers);
        }
        enter(commandContext, execution, node);
    }

    /**
     * The users chosen for the node by an earlier handler: the "dynParticipant" variable, a list of
     * the nodes ("nodeId") with their users ("userIds", comma-separated).
     */
    public static List<Long> chosenUsers(VariableScope scope, String nodeId) {
        List<Long> users = new ArrayList<>();
        for (Map<String, Object> entry : chosen(scope)) {
            if (nodeId.equals(entry.get("nodeId")) && WfUtils.isNotEmpty((String) entry.get("userIds"))) {
                for (String userId : ((String) entry.get("userIds")).split(",")) {
                    users.add(Long.valueOf(userId.trim()));
                }
            }
        }
        return users;
    }

    /**
     * Chooses the users of the node for the instance of the execution.
     */
    public static void setChosenUsers(ExecutionEntity execution, String nodeId, List<Long> users) {
        List<Map<String, Object>> entries = chosen(execution);
        entries.removeIf(entry -> nodeId.equals(entry.get("nodeId")));
        Map<String, Object> entry = new HashMap<>();
        entry.put("nodeId", nodeId);
        entry.put("userIds", WfUtils.listToString(users, ","));
        entries.add(entry);
        execution.setVariable(DYN_PARTICIPANT, SerializationUtils.toJsonString(entries));
    }

    /**
     * The users who handled the node's latest handled task in the instance.
     */
    public static List<Long> earlierHandlers(Long procInstId, String nodeId) {
        List<Long> handlers = new ArrayList<>();
        DynamicObject[] tasks = BusinessDataServiceHelper.load("wf_hitaskinst", "id,assigneeid", new QFilter[] {
            new QFilter("processinstanceid", "=", procInstId), new QFilter("taskdefinitionkey", "=", nodeId),
            new QFilter("assigneeid", ">", 0L) }, "id desc");
        if (tasks.length > 0) {
            handlers.add(tasks[0].getLong("assigneeid"));
        }
        return handlers;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> chosen(VariableScope scope) {
        Object value = scope.getVariable(DYN_PARTICIPANT);
        List<Map<String, Object>> entries = new ArrayList<>();
        if (value instanceof String && ((String) value).startsWith("[")) {
            for (Object entry : SerializationUtils.fromJsonString((String) value, List.class)) {
                if (entry instanceof Map) {
                    entries.add((Map<String, Object>) entry);
                }
            }
        }
        return entries;
    }

    private static ExecutionEntity newExecution(CommandContext commandContext, Object[] fields,
            ExecutionEntity parent) {
        ExecutionEntity execution = new ExecutionEntityImpl();
        for (int i = 0; i < fields.length; i += 2) {
            execution.getDynamicObject().set((String) fields[i], fields[i + 1]);
        }
        execution.getDynamicObject().set("isscope", parent == null);
        execution.getDynamicObject().set("parentid", parent == null ? null : parent.getId());
        commandContext.getExecutionEntityManager().insert(execution);
        execution.getDynamicObject().set("processinstanceid", parent == null ? execution.getId() : parent.getId());
        commandContext.getExecutionEntityManager().update(execution);
        return execution;
    }

    /**
     * The execution arrives at the node: a user or audit node gets its task, another node with no
     * outgoing flow (an end event) ends the instance, any other node is passed through.
     */
    private static void enter(CommandContext commandContext, ExecutionEntity execution, FlowNode node) {
        HistoricActivityInstanceEntity stay = new HistoricActivityInstanceEntityImpl();
        DynamicObject row = stay.getDynamicObject();
        row.set("activityid", node.getId());
        row.set("activityname", new LocaleString(node.getName()));
        row.set("activitytype", node.getType());
        row.set("processdefinitionid", execution.getProcessDefinitionId());
        row.set("processinstanceid", execution.getProcessInstanceId());
        row.set("executionid", execution.getId());
        row.set("businesskey", execution.getBusinessKey());
        row.set("entitynumber", execution.getEntityNumber());
        row.set("starttime", WfUtils.now());
        commandContext.getHistoricActivityInstanceEntityManager().insert(stay);
        execution.setCurrentFlowElement(node);
        execution.setActivityName(new LocaleString(node.getName()));
        execution.getDynamicObject().set("currentactinstid", stay.getId());
        commandContext.getExecutionEntityManager().update(execution);
        ExecutionEntity instance = execution.getProcessInstance();
        instance.setActivityId(node.getId());
        commandContext.getExecutionEntityManager().update(instance);
        if (node instanceof UserTask && !(node instanceof BillTask)) {
            waitForTask(commandContext, execution, (UserTask) node, stay);
        } else if (node.getOutgoingFlows().isEmpty()) {
            end(commandContext, execution, null);
        } else {
            leave(commandContext, execution, node);
        }
    }

    private static void waitForTask(CommandContext commandContext, ExecutionEntity execution, UserTask node,
            HistoricActivityInstanceEntity stay) {
        new AuditTaskActivityBehavior(node).execute(execution);
        TaskEntity task = execution.getCurrentTask();
        stay.getDynamicObject().set("taskid", task.getId());
        commandContext.getHistoricActivityInstanceEntityManager().update(stay);
        commandContext.getExecutionEntityManager().update(execution);
        if (!task.getParticipants().isEmpty()) {
            return;
        }
        ParticipatantModel participant = node.getParticipant();
        if (participant != null && participant.isSkipNodeWithoutPart()) {
            new TaskHelper().deleteTask(task.getId(), "skip", false);
            commandContext.getHistoryManager().recordActivityExecutionType(execution, "skip", "noParticipant");
            leave(commandContext, execution, node);
        } else if (participant == null || !participant.isAllowNoneParticipant()) {
            throw new WFEngineException(String.format("node [%s] has no participant", node.getName()));
        }
    }

    /**
     * The execution leaves the node by its first outgoing flow whose condition holds or that has
     * none, else by its default flow.
     */
    private static void leave(CommandContext commandContext, ExecutionEntity execution, FlowNode node) {
        HistoricActivityInstanceEntity stay = commandContext.getHistoricActivityInstanceEntityManager()
                .findById(execution.getCurrentActInstId());
        if (stay != null) {
            stay.setEndTime(WfUtils.now());
            commandContext.getHistoricActivityInstanceEntityManager().update(stay);
        }
        SequenceFlow taken = null;
        SequenceFlow defaultFlow = null;
        for (SequenceFlow flow : node.getOutgoingFlows()) {
            if (flow.isDefaultFlow()) {
                defaultFlow = defaultFlow == null ? flow : defaultFlow;
            } else if (taken == null && holds(execution, flow.getConditionExpression())) {
                taken = flow;
            }
        }
        taken = taken == null ? defaultFlow : taken;
        FlowElement target = taken == null ? null : taken.getTargetFlowElement();
        if (!(target instanceof FlowNode)) {
            throw new WFEngineException(String.format("no flow can be taken out of node [%s]", node.getName()));
        }
        enter(commandContext, execution, (FlowNode) target);
    }

    private static boolean holds(ExecutionEntity execution, String condition) {
        if (WfUtils.isEmpty(condition)) {
            return true;
        }
        execution.setTransientVariable("model",
                WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber()));
        String expression = condition.trim().startsWith("${") ? condition : "${" + condition + "}";
        return ServiceFactory.getService(WorkflowService.class).hasTrueCondition(expression, execution);
    }

    /**
     * Ends the instance: its running tasks and their to-dos go, its history gets its end time (and
     * the reason, for an abort), and its executions and variables are removed.
     */
    private static void end(CommandContext commandContext, ExecutionEntity execution, String reason) {
        Long procInstId = execution.getProcessInstanceId();
        QFilter[] ofInstance = { new QFilter("processinstanceid", "=", procInstId) };
        TaskHelper taskHelper = new TaskHelper();
        for (TaskEntity task : commandContext.getTaskEntityManager().findByQueryFilters(ofInstance)) {
            taskHelper.deleteToDo(commandContext, task.getId());
            taskHelper.deleteTask(task.getId(), reason, false);
        }
        HistoricActivityInstanceEntity stay = commandContext.getHistoricActivityInstanceEntityManager()
                .findById(execution.getCurrentActInstId());
        if (stay != null && stay.getEndTime() == null) {
            stay.setEndTime(WfUtils.now());
            commandContext.getHistoricActivityInstanceEntityManager().update(stay);
        }
        DynamicObject history = BusinessDataServiceHelper.loadSingle(procInstId, "wf_hiprocinst");
        if (history != null) {
            history.set("endtime", WfUtils.now());
            history.set("endactivityid", execution.getActivityId());
            history.set("deletereason", reason);
            SaveServiceHelper.save(new DynamicObject[] { history });
        }
        DeleteServiceHelper.delete("wf_variable", ofInstance);
        DeleteServiceHelper.delete("wf_execution", ofInstance);
    }
}
