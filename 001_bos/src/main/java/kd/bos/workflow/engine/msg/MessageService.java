/*
 * Declares the message operations the workflow engine calls for to-dos: creating, transferring,
 * coordinating, dealing and deleting them, keyed by process instance id or by task. It also
 * declares sending messages for a context or a flow node, and reading notification configuration.
 * Many operations come in overloads that add a list of open ids or extra boolean flags. How each
 * overload behaves is left to the implementing class.
 */
package kd.bos.workflow.engine.msg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskInfo;

public interface MessageService {

    List<MessageServiceConfig> getMessageServiceConfigs();

    /**
     * 生成待办
     */
    void createToDo(Long procInstId);

    /**
     * Overload that takes a list of open ids in addition to the process instance id.
     */
    void createToDo(Long procInstId, List<Long> referenceOpenIds);

    /**
     * 转交
     */
    void createTransferToDo(Long procInstId);

    void createTransferToDo(Long procInstId, List<Long> referenceOpenIds);

    void createWithdrawTransferToDo(Long procInstId, List<Long> referenceOpenIds);

    void createCoordinateToDo(Long procInstId, List<Long> to);

    /**
     * Task-level variant that takes a task entity instead of a process instance id.
     */
    void createToDo(TaskEntity task);

    /**
     * The dealToDo overloads differ only in the boolean flags they take; every overload takes the
     * task, the last open id and whether the to-do was dealt with.
     */
    void dealToDo(TaskInfo task, Long lastOpenId, boolean setTransferToDone, boolean setCoordinateToDone, boolean isDealed);

    void dealToDo(TaskInfo task, Long lastOpenId, boolean isDealed, boolean isSkip);

    void dealToDo(TaskInfo task, Long lastOpenId, boolean isDealed);

    /**
     * Batch form: one open id and one dealt flag apply to every task entity in the list.
     */
    void batchDealToDo(List<TaskEntity> taskEntityList, Long lastOpenId, boolean isDealed);

    /**
     * 删除待办
     */
    void deleteToDo(Long procInstId, List<Long> openIds);

    void dealCoordinateRecordToDo(Long procInstId, List<Long> filterOpenIds);

    /**
     * These deleteToDo overloads add the dealt flag and then the skip flag, in the same way as the
     * dealToDo overloads.
     */
    void deleteToDo(Long procInstId, List<Long> openIds, boolean isDealed, boolean isSkip);

    void deleteToDo(Long procInstId, List<Long> openIds, boolean isDealed);

    void deleteDealToDoAndCreateToDo(Long procInstId);

    /**
     * 发送消息
     */
    void sendMessage(MessageContext context, final MessageInfo messageInfo);

    /**
     * 环节通知人
     */
    void sendMessageForNode(DelegateExecution execution, String nodeId, List<MessageSendModel> receiverModels, final String templateid);

    void init();

    /**
     * 获取默认的通知方式。
     */
    String getDefaultNotifyType(String bizType);

    String getHashTag();
    /**
     * 获取缓存的配置值
     *
     * @param bizType       模块标识
     * @param tag           配置项标识
     * @param dynamicType   业务类型
     * @param code          配置编码
     */
    String getCacheConfigValue(final String bizType, final String tag, final String dynamicType, final String code);

    void deleteProcessIntacne(Long procInstId);

    void sendProcessInstanceAsync(Long procInstId, String language);

    void createCoordinateToDo(Long procInstId, List<Long> receiverOpenIds, LocaleString messageLs);

    ILocaleString calcMessageTemplate(DynamicObject businessObj, Map<String, String> messageTemplateMap);

    /**
     * Unlike the other methods, this one takes the process instance id as a String and the fix
     * flag as a boxed Boolean, so the flag can be null.
     */
    void dealMessage(List<Long> openIdList, String procInstId, Long taskId, Boolean isFix);
}
