package kd.bos.workflow.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.msg.MessageServiceConfig;

/**
 * @Description 工作流核心服务 
 */
public interface WorkflowService extends IWorkflowCoreService, IWorkflowService {
    
    /**
     * 节点处理服务
     */
    RuntimeService getRuntimeService();

    /**
     * 任务服务
     */
    TaskService getTaskService();

    /**
     * 流程定义资源服务
     */
    RepositoryService getRepositoryService();

    /**
     * 历史数据处理
     */
    HistoryService getHistoryService();

    /**
     * 任务管理
     */
    ManagementService getManagementService();

    /**
     * 消息服务列表
     */
    List<MessageServiceConfig> getMessageServiceConfigs();


    /**
     * 根据自定义Key 和版本号启动一个流程
     */
    void startProcessInstanceByKeyAndVersion(String procDefKey, String version, String businessKey, Map<String, Object> variables);
    
    /**
     * 将应用集成规则的结果应用于流程任务
     */
    void applyRuleToExistTask(Long taskId, Long ruleInstId, String nsKey);
    
    /**
     * 将任务加入或移出动态流程
     */
    void addExistTaskToFold(Long taskId, Long procInsId, boolean forceFold);

    /**
     * 判断流程表达式结果
     */
    boolean hasTrueCondition(String expressions, VariableScope vs);
    
    /**
     * 触发事件
     */
    void triggerEventSubscribeJobs(DynamicObject[] objs, String operation, Map<String, Object> params);
    
    /**
     * 触发事件处理
     */
    Object triggerEventSubscribe(String evtNs, String evtKey);
    
    /**
     * 前端使用 自动跳转到其他任务
     */
    void completeTaskForNewPage(Long currentTaskId, Long processInstanceId, String operations, String opinion, Map<String, Object> vars);
}
