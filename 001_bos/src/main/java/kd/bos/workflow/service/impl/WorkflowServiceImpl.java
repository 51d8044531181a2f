/*
 * Exposes the engine's runtime, task, repository, history and management services, created with
 * the instance, and answers the other calls through commands or direct queries. Commands run on
 * the default process engine's command executor. Lookups of process definitions, configuration
 * schemes, variables and categories read rows with QueryServiceHelper and turn each row into an
 * ordered map of the requested fields. The single-row lookups throw a KDBizException naming the
 * key when nothing matches. Element lists come from parsing a graph JSON into a BPMN model and
 * linking each node to the nodes its flows reach.
 */
package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.impl.agenda.PlainExecution;
import kd.bos.workflow.engine.impl.HistoryServiceImpl;
import kd.bos.workflow.engine.impl.ManagementServiceImpl;
import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.engine.impl.RuntimeServiceImpl;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.job.EntityEventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.cmd.startup.TryTriggerProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.service.WorkflowService;

/**
 * The workflow service: the engine's services behind one entry point. Processes start and move on
 * on the plain execution (PlainExecution); applying rules to tasks and folding tasks into dynamic
 * processes are BPMN execution that is not part of this build, and refuse.
 */
public class WorkflowServiceImpl implements WorkflowService {

    /**
     * Created once per WorkflowServiceImpl; through ServiceFactory there is one such instance, so
     * all its callers share these services.
     */
    private final RuntimeService runtimeService = new RuntimeServiceImpl();
    private final TaskService taskService = new TaskServiceImpl();
    private final RepositoryService repositoryService = new RepositoryServiceImpl();
    private final HistoryService historyService = new HistoryServiceImpl();
    private final ManagementService managementService = new ManagementServiceImpl();

    /**
     * These lists are also the keys of the returned maps: rows() splits them on commas, so each
     * map has exactly these keys in this order.
     */
    private static final String PROCDEF_FIELDS = "id,key,name,type,version,versionstate,enable,entrabill,operation,businessid,modelid";
    private static final String SCHEME_FIELDS = "id,number,name,state,acquiescence,procdefid,parentschemeid";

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
        // A new empty list on each call; no message service configs are read here.
        return new ArrayList<>();
    }

    @Override
    public void startProcessInstanceByKeyAndVersion(String procDefKey, String version, String businessKey,
            Map<String, Object> variables) {
        // The lookup runs before the command, so an unknown key or version fails with the
        // not-found error before any execution starts; an empty version means the newest one.
        Map<String, Object> definition = getProcDefByNumberAndVerson(procDefKey, version);
        // PlainExecution.start gets the definition's id and its entry bill number from the row
        // just read; the command returns null as a Void command.
        commandExecutor().execute((Command<Void>) commandContext -> {
            PlainExecution.start(commandContext, (Long) definition.get("id"), businessKey,
                    (String) definition.get("entrabill"), variables);
            return null;
        });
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
        // Only a Boolean TRUE result counts; null, the string "true" or any other value gives
        // false.
        return Boolean.TRUE.equals(ExpressionCalculatorUtil.parseValue(null, vs, expressions, null));
    }

    /**
     * Triggers the business event of the operation on the bills, when it is enabled.
     */
    @Override
    public void triggerEventSubscribeJobs(DynamicObject[] objs, String operation, Map<String, Object> params) {
        commandExecutor().execute(new EntityEventTriggerCmd(objs, operation, params));
    }

    @Override
    public Object triggerEventSubscribe(String evtNs, String evtKey) {
        throw new UnsupportedOperationException("triggering an event subscription by namespace and key is not kept here");
    }

    @Override
    public void completeTaskForNewPage(Long currentTaskId, Long processInstanceId, String operations,
            String opinion, Map<String, Object> vars) {
        // the decision is handled as the approval page's submit handles it; the second argument is
        // not needed for that
        Map<String, Object> variables = vars == null ? new HashMap<>() : vars;
        // putIfAbsent keeps values the caller already gave, e.g. vars holding auditNumber "reject"
        // stays "reject" whatever operations says; a non-null vars map is changed in place.
        variables.putIfAbsent("auditNumber", operations);
        variables.putIfAbsent("auditMessage", opinion);
        getTaskService().updateBillAndComplete(currentTaskId, null, variables);
    }

    @Override
    public void tryTriggerProcess(DynamicObject[] objs, String operation, Map<String, Object> params) {
        commandExecutor().execute(new TryTriggerProcessCmd(objs, operation, params));
    }

    @Override
    public List<Map<String, Object>> getEnabledProcDefByEntityNumber(String entityNumber) {
        // Only definitions whose enable field equals "enable" are listed; an entity with none
        // gives an empty list, not an error.
        return rows("wf_processdefinition", PROCDEF_FIELDS,
                new QFilter[] { new QFilter("entrabill", "=", entityNumber), new QFilter("enable", "=", "enable") });
    }

    @Override
    public Map<String, Object> getProcDefById(Long procDefId) {
        // An unknown id raises the not-found KDBizException with the id in its message.
        return single("wf_processdefinition", PROCDEF_FIELDS, new QFilter[] { new QFilter("id", "=", procDefId) },
                procDefId);
    }

    @Override
    public void enableProcess(Long procDefId) {
        commandExecutor().execute(new ActivateProcessDefinitionCmd(procDefId, null, null));
        // Runs after the command has returned, so the cache is cleared only once activation went
        // through without an exception.
        forgetProcessOfEntity(procDefId);
    }

    @Override
    public void disableProcess(Long procDefId) {
        commandExecutor().execute((Command<Void>) commandContext -> {
            // A definition that is not found becomes a business error naming the id, and nothing
            // is updated.
            ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
            if (definition == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("流程定义“%s”不存在。", "WorkflowServiceImpl_1", "bos-wf-engine"), procDefId));
            }
            // Writing "disable" means getEnabledProcDefByEntityNumber, which filters on "enable",
            // no longer lists this definition.
            definition.setEnable("disable");
            commandContext.getProcessDefinitionEntityManager().update(definition);
            return null;
        });
        // As in enableProcess, the cache is cleared only after the command has returned.
        forgetProcessOfEntity(procDefId);
    }

    /**
     * Drops what the trigger has cached of the processes bound to the definition's entity and
     * operation, so that the next bill finds the definition as it is now.
     */
    private static void forgetProcessOfEntity(Long procDefId) {
        // The definition is read again for its entity and operation; a missing id raises the
        // not-found error here, after the command already ran.
        Map<String, Object> definition = single("wf_processdefinition", "entrabill,operation",
                new QFilter[] { new QFilter("id", "=", procDefId) }, procDefId);
        WfCacheHelper.removeProcessDefByEntityAndOperation((String) definition.get("entrabill"),
                (String) definition.get("operation"));
    }

    @Override
    public Map<String, Object> getProcSchemeBySchemeId(Long schemeId) {
        return single("wf_dynamicconfigscheme", SCHEME_FIELDS, new QFilter[] { new QFilter("id", "=", schemeId) },
                schemeId);
    }

    @Override
    public Map<String, Object> getProcSchemeBySchemeNumber(String schemeNumber) {
        // The number is the not-found key, so the error message names the number rather than an
        // id.
        return single("wf_dynamicconfigscheme", SCHEME_FIELDS,
                new QFilter[] { new QFilter("number", "=", schemeNumber) }, schemeNumber);
    }

    @Override
    public List<WFFlowElement> getProcElementsByProcDefId(Long procDefId) {
        return commandExecutor().execute((Command<List<WFFlowElement>>) commandContext -> {
            // The definition and its resource are loaded in one command; the resource data is
            // localized to the request's language before it is parsed into elements.
            ProcessDefinitionEntity definition = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
            if (definition == null) {
                throw notFound(procDefId);
            }
            // The resource is found through the definition's resource id, so a definition row is
            // needed first.
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(definition.getResourceId());
            return toElements(ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource,
                    RequestContext.get().getLang().toString()));
        });
    }

    @Override
    public List<WFFlowElement> getProcElementsBySchemeId(Long schemeId) {
        // The command gives the scheme's graph JSON as a string, which toElements parses as it
        // does a definition's resource.
        return toElements(commandExecutor().execute(new GetConfigSchemeBpmnJsonStringCmd(schemeId, null)));
    }

    @Override
    public List<WFFlowElement> getProcElementsBySchemeNumber(String schemeNumber) {
        // Two steps: the number gives the scheme row (not-found error if none), and its id gives
        // the scheme's elements.
        return getProcElementsBySchemeId((Long) getProcSchemeBySchemeNumber(schemeNumber).get("id"));
    }

    @Override
    public Map<String, Object> getProcDefByNumberAndVerson(String processNumber, String version) {
        QFilter filter = new QFilter("key", "=", processNumber);
        // An empty version picks the row marked newest, otherwise the exact version; e.g. key
        // "leave" with version "" queries versionstate = newest. If several rows match, single()
        // takes the first.
        filter = WfUtils.isEmpty(version) ? filter.and(new QFilter("versionstate", "=", "newest"))
                : filter.and(new QFilter("version", "=", version));
        return single("wf_processdefinition", PROCDEF_FIELDS, new QFilter[] { filter }, processNumber);
    }

    @Override
    public List<Map<String, Object>> getProcSchemesByProcDefId(Long procDefId) {
        // Empty list when the definition has no schemes.
        return rows("wf_dynamicconfigscheme", SCHEME_FIELDS, new QFilter[] { new QFilter("procdefid", "=", procDefId) });
    }

    /**
     * The values kept in the history of the instance's variables ("wf_hivariable").
     */
    @Override
    public Map<String, Object> getVariablesByProcInstId(Long procInstId, String[] variableKeys) {
        // LinkedHashMap keeps the query order; names with no history row are absent, and a name
        // found in several rows keeps the last row's value.
        Map<String, Object> ret = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_hivariable", "name,value", new QFilter[] {
            new QFilter("processinstanceid", "=", procInstId), new QFilter("name", "in", Arrays.asList(variableKeys)) })) {
            ret.put(row.getString("name"), row.get("value"));
        }
        return ret;
    }

    @Override
    public Object getProcessCategoryData() {
        // Null filters read all categories; rows() turns names into the current locale's text.
        return rows("wf_processcategory", "id,number,name,parentid", null);
    }

    @Override
    public List<Map<String, Object>> getWorkflowResourceIdsByCategoryId(Long categoryId) {
        List<Map<String, Object>> ret = new ArrayList<>();
        // For each model of the category, one entry for the model's BPMN resource is followed by
        // one entry per definition built from that model, e.g. a model with two definitions yields
        // three maps.
        for (DynamicObject model : QueryServiceHelper.query("wf_model", "id,bpmnxmlid",
                new QFilter[] { new QFilter("category", "=", categoryId) })) {
            // The owner key tells the entries apart: "modelId" for the model, "procDefId" for its
            // definitions, each paired with "resourceId".
            ret.add(resourceOf("modelId", model.get("id"), model.get("bpmnxmlid")));
            for (DynamicObject definition : QueryServiceHelper.query("wf_processdefinition", "id,resourceid",
                    new QFilter[] { new QFilter("modelid", "=", model.get("id")) })) {
                ret.add(resourceOf("procDefId", definition.get("id"), definition.get("resourceid")));
            }
        }
        return ret;
    }

    private static Map<String, Object> resourceOf(String ownerKey, Object ownerId, Object resourceId) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(ownerKey, ownerId);
        map.put("resourceId", resourceId);
        return map;
    }

    private CommandExecutor commandExecutor() {
        // Looked up on each call, so the default engine must be set up before any method that runs
        // a command.
        return ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration())
                .getCommandExecutor();
    }

    /**
     * The nodes of a graph JSON, each with the nodes its flows lead to.
     */
    private static List<WFFlowElement> toElements(String graphJson) {
        // Only the model's main process is walked.
        Process process = ProcessDefinitionUtil.getBpmnModel(graphJson).getMainProcess();
        // The first pass registers every node by id so that the second pass can link a flow to a
        // node that comes later in the JSON.
        Map<String, WFFlowElement> elements = new LinkedHashMap<>();
        for (FlowNode node : process.findFlowElementsOfType(FlowNode.class)) {
            WFFlowElement element = new WFFlowElement();
            element.setId(node.getId());
            element.setName(node.getName());
            element.setType(node.getType());
            elements.put(node.getId(), element);
        }
        for (FlowNode node : process.findFlowElementsOfType(FlowNode.class)) {
            for (SequenceFlow flow : node.getOutgoingFlows()) {
                // Targets that are not flow nodes are not in the map and are skipped, so such
                // flows add no next node.
                WFFlowElement next = elements.get(flow.getTargetRef());
                if (next != null) {
                    elements.get(node.getId()).getNextNodes().add(next);
                }
            }
        }
        // The list follows the order in which the process yields its nodes.
        return new ArrayList<>(elements.values());
    }

    private static List<Map<String, Object>> rows(String entityName, String fields, QFilter[] filters) {
        List<Map<String, Object>> ret = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, fields, filters)) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Keys come from the field string, so "id,name" yields maps with keys id and name;
            // multilingual values become the locale text.
            for (String field : fields.split(",")) {
                Object value = row.get(field);
                map.put(field, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
            }
            ret.add(map);
        }
        return ret;
    }

    private static Map<String, Object> single(String entityName, String fields, QFilter[] filters, Object key) {
        List<Map<String, Object>> rows = rows(entityName, fields, filters);
        // When several rows match, only the first is returned.
        if (rows.isEmpty()) {
            throw notFound(key);
        }
        return rows.get(0);
    }

    private static KDBizException notFound(Object key) {
        // The key is formatted into the localized does-not-exist message, e.g. key 42 appears as
        // “42” in it.
        return new KDBizException(String.format(
                ResManager.loadKDString("“%s”不存在。", "WorkflowServiceImpl_2", "bos-wf-engine"), key));
    }
}
