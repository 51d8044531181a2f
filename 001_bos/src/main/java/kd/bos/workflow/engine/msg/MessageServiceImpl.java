/*
 * Implements MessageService with two working paths: to-do rows of MESSAGE_ENTITY written and
 * removed through the ORM save and delete helpers, and messages forwarded as a key-value map to
 * MessageServiceHelper. The task-id forms of createToDo, createTransferToDo,
 * createWithdrawTransferToDo and createCoordinateToDo all funnel into createToDo(Long, List).
 * deleteToDo(Long, List) removes what that method wrote, matching the same type, task and receiver
 * fields. The only fields are two constants, so calls need no order. Every other override throws
 * the exception notBuilt builds.
 */
package kd.bos.workflow.engine.msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * The engine's message service. A to-do is a "wf_msg_message" row of type "todo" for its
 * receiver, naming its task; no message channel is configured. A message is sent through the
 * host's message centre. The other services, which nothing in this program calls, refuse.
 */
public class MessageServiceImpl implements MessageService {

    /**
     * Entity written by createToDo and filtered by deleteToDo; both must name the same entity or
     * deletes find nothing.
     */
    private static final String MESSAGE_ENTITY = "wf_msg_message";
    /**
     * Type value each to-do row gets and the one deleteToDo filters on, so any rows of other types
     * in the same entity are left alone.
     */
    private static final String TODO = "todo";

    @Override
    public List<MessageServiceConfig> getMessageServiceConfigs() {
        // A new empty list on each call: no channel is configured, and callers may add to it
        // without touching shared state.
        return new ArrayList<>();
    }

    @Override
    public void createToDo(Long procInstId) {
        throw notBuilt();
    }

    /**
     * A to-do of the task for each receiver.
     */
    @Override
    public void createToDo(Long taskId, List<Long> receiverIds) {
        // Rows are built first and saved in one call. Each receiver gives one row, duplicates
        // included: for task 7 and receivers [1, 2, 2], three rows are saved, two of them for
        // receiver 2. A null list throws NullPointerException in the loop before anything is
        // saved.
        List<DynamicObject> todos = new ArrayList<>();
        for (Long receiverId : receiverIds) {
            DynamicObject todo = BusinessDataServiceHelper.newDynamicObject(MESSAGE_ENTITY);
            todo.set("type", TODO);
            todo.set("taskid", taskId);
            todo.set("receiverid", receiverId);
            todo.set("createdate", WfUtils.now());
            todos.add(todo);
        }
        SaveServiceHelper.save(todos.toArray(new DynamicObject[0]));
    }

    @Override
    public void createTransferToDo(Long procInstId) {
        throw notBuilt();
    }

    /**
     * The task transferred to the receivers is a to-do of theirs.
     */
    @Override
    public void createTransferToDo(Long taskId, List<Long> receiverIds) {
        // Reuses createToDo, so a transferred to-do carries the same type as any other, and
        // deleteToDo with the same task and receivers removes it.
        createToDo(taskId, receiverIds);
    }

    /**
     * The task withdrawn from a transfer is a to-do of its owners again.
     */
    @Override
    public void createWithdrawTransferToDo(Long taskId, List<Long> ownerIds) {
        createToDo(taskId, ownerIds);
    }

    /**
     * The task the receivers are asked to coordinate is a to-do of theirs.
     */
    @Override
    public void createCoordinateToDo(Long taskId, List<Long> receiverIds) {
        createToDo(taskId, receiverIds);
    }

    @Override
    public void createToDo(TaskEntity task) {
        throw notBuilt();
    }

    /**
     * None of the to-do dealing methods runs, so within this class a to-do row changes only by
     * being deleted through deleteToDo(Long, List).
     */
    @Override
    public void dealToDo(TaskInfo task, Long lastOpenId, boolean setTransferToDone, boolean setCoordinateToDone,
            boolean isDealed) {
        throw notBuilt();
    }

    @Override
    public void dealToDo(TaskInfo task, Long lastOpenId, boolean isDealed, boolean isSkip) {
        throw notBuilt();
    }

    @Override
    public void dealToDo(TaskInfo task, Long lastOpenId, boolean isDealed) {
        throw notBuilt();
    }

    @Override
    public void batchDealToDo(List<TaskEntity> taskEntityList, Long lastOpenId, boolean isDealed) {
        throw notBuilt();
    }

    /**
     * Removes the receivers' to-dos of the task.
     */
    @Override
    public void deleteToDo(Long taskId, List<Long> receiverIds) {
        // Filters on the same three fields createToDo writes; receiverIds goes into an in filter,
        // so one call clears the task's rows for all listed receivers.
        DeleteServiceHelper.delete(MESSAGE_ENTITY, new QFilter[] { new QFilter("type", "=", TODO),
            new QFilter("taskid", "=", taskId), new QFilter("receiverid", "in", receiverIds) });
    }

    @Override
    public void dealCoordinateRecordToDo(Long procInstId, List<Long> filterOpenIds) {
        throw notBuilt();
    }

    @Override
    public void deleteToDo(Long procInstId, List<Long> openIds, boolean isDealed, boolean isSkip) {
        throw notBuilt();
    }

    @Override
    public void deleteToDo(Long procInstId, List<Long> openIds, boolean isDealed) {
        throw notBuilt();
    }

    @Override
    public void deleteDealToDoAndCreateToDo(Long procInstId) {
        throw notBuilt();
    }

    /**
     * Sends the message to its receivers through the host's message centre, with where it comes
     * from.
     */
    @Override
    public void sendMessage(MessageContext context, MessageInfo messageInfo) {
        // Each MessageInfo field goes under its own lower-case key; HashMap keeps null values, so
        // unset fields are sent as null entries rather than left out.
        Map<String, Object> message = new HashMap<>();
        message.put("title", messageInfo.getMessageTitle());
        message.put("content", messageInfo.getMessageContent());
        message.put("contenturl", messageInfo.getContentUrl());
        message.put("mobcontenturl", messageInfo.getMobContentUrl());
        message.put("senderid", messageInfo.getSenderId());
        message.put("bizdataid", messageInfo.getBizDataId());
        message.put("type", messageInfo.getType());
        message.put("biztype", messageInfo.getBizType());
        message.put("tplscene", messageInfo.getTplScene());
        message.put("templatenumber", messageInfo.getTemplateNumber());
        message.put("notifytype", messageInfo.getNotifyType());
        // Without a context the map carries only the message's own fields. With a context that
        // MessageServiceUtil.buildMessageContext built for a task it could not find, taskid is the
        // only one of these four that can be non-null.
        if (context != null) {
            message.put("procinstid", context.getProcessInstanceId());
            message.put("taskid", context.getTaskId());
            message.put("entitynumber", context.getEntityNumber());
            message.put("businesskey", context.getBusinessKey());
        }
        // Receivers go beside the map, not in it.
        MessageServiceHelper.sendMessage(message, messageInfo.getUserIds());
    }

    @Override
    public void sendMessageForNode(DelegateExecution execution, String nodeId, List<MessageSendModel> receiverModels,
            String templateid) {
        throw notBuilt();
    }

    @Override
    public void init() {
        throw notBuilt();
    }

    @Override
    public String getDefaultNotifyType(String bizType) {
        throw notBuilt();
    }

    @Override
    public String getHashTag() {
        throw notBuilt();
    }

    @Override
    public String getCacheConfigValue(String bizType, String tag, String dynamicType, String code) {
        throw notBuilt();
    }

    @Override
    public void deleteProcessIntacne(Long procInstId) {
        throw notBuilt();
    }

    @Override
    public void sendProcessInstanceAsync(Long procInstId, String language) {
        throw notBuilt();
    }

    @Override
    public void createCoordinateToDo(Long procInstId, List<Long> receiverOpenIds, LocaleString messageLs) {
        throw notBuilt();
    }

    @Override
    public ILocaleString calcMessageTemplate(DynamicObject businessObj, Map<String, String> messageTemplateMap) {
        throw notBuilt();
    }

    @Override
    public void dealMessage(List<Long> openIdList, String procInstId, Long taskId, Boolean isFix) {
        throw notBuilt();
    }

    /**
     * Returns rather than throws, so each caller writes throw notBuilt() and the compiler sees the
     * method end. skip(1) drops this method's own frame, so the first frame left is the refusing
     * override. Overloads share a name, so any of the three dealToDo forms reports dealToDo.
     */
    private static UnsupportedOperationException notBuilt() {
        // names the refused service: the caller of this method
        String service = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).get().getMethodName();
        // For init the message reads: the message service does not run init here.
        return new UnsupportedOperationException("the message service does not run " + service + " here");
    }
}
