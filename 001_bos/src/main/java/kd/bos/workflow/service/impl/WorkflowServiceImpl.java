package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.HistoryServiceImpl;
import kd.bos.workflow.engine.impl.ManagementServiceImpl;
import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.engine.impl.RuntimeServiceImpl;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.service.WorkflowService;

/**
 * The workflow service: the engine's services behind one entry point. Starting and moving
 * processes is BPMN execution, which is not part of this module's code; those entry points
 * refuse.
 */
public class WorkflowServiceImpl implements WorkflowService {

    private final RuntimeService runtimeService = new RuntimeServiceImpl();
    private final TaskService taskService = new TaskServiceImpl();
    private final RepositoryService repositoryService = new RepositoryServiceImpl();
    private final HistoryService historyService = new HistoryServiceImpl();
    private final ManagementService managementService = new ManagementServiceImpl();

    @Override
    public RuntimeService getRuntimeService() {
        return runtimeService;
    }

    @Override
    public TaskService getTaskService() {
        return taskService;
    }

    @Override
    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    @Override
    public HistoryService getHistoryService() {
        return historyService;
    }

    @Override
    public ManagementService getManagementService() {
        return managementService;
    }

    @Override
    public List<MessageServiceConfig> getMessageServiceConfigs() {
        return new ArrayList<>();
    }

    @Override
    public void startProcessInstanceByKeyAndVersion(String procDefKey, String version, String businessKey,
            Map<String, Object> variables) {
        throw new UnsupportedOperationException("starting a process is BPMN execution");
    }

    @Override
    public void applyRuleToExistTask(Long taskId, Long ruleInstId, String nsKey) {
        throw new UnsupportedOperationException("applying rules to tasks is BPMN execution");
    }

    @Override
    public void addExistTaskToFold(Long taskId, Long procInsId, boolean forceFold) {
        throw new UnsupportedOperationException("folding tasks into a dynamic process is BPMN execution");
    }

    /**
     * Whether the condition expression holds in the scope.
     */
    @Override
    public boolean hasTrueCondition(String expressions, VariableScope vs) {
        return Boolean.TRUE.equals(ExpressionCalculatorUtil.parseValue(null, vs, expressions, null));
    }

    @Override
    public void triggerEventSubscribeJobs(DynamicObject[] objs, String operation, Map<String, Object> params) {
        throw new UnsupportedOperationException("not yet part of this build");
    }

    @Override
    public Object triggerEventSubscribe(String evtNs, String evtKey) {
        throw new UnsupportedOperationException("not yet part of this build");
    }

    @Override
    public void completeTaskForNewPage(Long currentTaskId, Long processInstanceId, String operations,
            String opinion, Map<String, Object> vars) {
        throw new UnsupportedOperationException("completing tasks is BPMN execution");
    }
}
