/*
 * Serves the repository side of the workflow engine: it looks up stored entities, bill subjects,
 * process categories, models and resources, and builds the data that flowcharts and approval
 * history pages show. Some lookups run as commands through the inherited commandExecutor, such as
 * single entities, saved models, BPMN models and resources. The rest read and write through the
 * platform's data helpers directly, outside any command. The flowchart, approval history and audit
 * point methods all share latestTaskOfNode or getBpmnModel, so a change to how those resolve a
 * node's latest task or a definition's model shows up in every page built from them.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.SaveModelCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantExpressionParsing;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityImpl;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

    /**
     * The entity classes of the entities read by filters.
     */
    private static final Map<String, Class<? extends Entity>> ENTITY_CLASSES = new HashMap<>();

    /**
     * Entity number of the bill subject table; findBillSubjectByPkid, findBillSubject,
     * saveBillSubject and updateBillSubject all work on rows of it.
     */
    private static final String BILL_SUBJECT = "wf_billsubjectmodel";

    static {
        // Every class registered here must have a public constructor taking one DynamicObject,
        // because findEntitiesByFilters builds instances by reflection through that constructor.
        ENTITY_CLASSES.put("wf_hiprocinst", HistoricProcessInstanceEntityImpl.class);
        ENTITY_CLASSES.put("wf_circulaterelation", CirculateRelationEntityImpl.class);
        ENTITY_CLASSES.put("bpm_billrelationmodel", BillRelationModelEntityImpl.class);
    }

    @Override
    public <T extends Entity> T findEntityById(Long id, String entityNumber, String selectFields) {
        return commandExecutor.execute(new GetSingleEntityCmd<T>(id, entityNumber));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Entity> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters,
            String selectFields, String orderBy) {
        // Only the three entity numbers registered in the static block are supported; any other
        // number fails fast here, before a database read.
        Class<? extends Entity> entityClass = ENTITY_CLASSES.get(entityNumber);
        if (entityClass == null) {
            throw new IllegalArgumentException("no entity class of " + entityNumber);
        }
        List<T> ret = new ArrayList<>();
        try {
            // Each loaded row is wrapped in a new instance of the registered class. A null
            // selectFields or orderBy is passed on unchanged, which is what the two-argument
            // overload relies on.
            for (DynamicObject obj : BusinessDataServiceHelper.load(entityNumber, selectFields, filters, orderBy)) {
                ret.add((T) entityClass.getConstructor(DynamicObject.class).newInstance(obj));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + entityClass.getName(), e);
        }
        return ret;
    }

    @Override
    public <T extends Entity> List<T> findEntitiesByFilters(String entityNumber, QFilter[] filters) {
        return findEntitiesByFilters(entityNumber, filters, null, null);
    }

    @Override
    public BillSubjectModelEntity findBillSubjectByPkid(String pkId) {
        // The primary key arrives as text and is parsed here. Text that is not a number throws
        // NumberFormatException before any lookup.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(pkId), BILL_SUBJECT);
        if (obj == null) {
            throw new WFEngineException(WFErrorCode.metaNotFoundError(), pkId);
        }
        BillSubjectModelEntity entity = new BillSubjectModelEntityImpl(obj);
        // A bill subject is accepted only while the form metadata of its entity number still
        // exists; a subject that points at a deleted form throws instead of being returned.
        if (!QueryServiceHelper.exists("bos_formmeta",
                new QFilter[] { new QFilter("number", "=", entity.getEntityNumber()) })) {
            throw new WFEngineException(WFErrorCode.entityMetaDataNotExistError());
        }
        return entity;
    }

    @Override
    public BillSubjectModelEntity findBillSubject(String billId) {
        // Returns the first subject matching the bill id, or null when none matches; unlike
        // findBillSubjectByPkid it does not check the form metadata.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(BILL_SUBJECT, null,
                new QFilter[] { new QFilter("billid", "=", billId) });
        return obj == null ? null : new BillSubjectModelEntityImpl(obj);
    }

    @Override
    public void saveBillSubject(BillSubjectModelEntity entity) {
        // save inserts or updates the subject's row, while updateBillSubject below calls update on
        // an existing row.
        SaveServiceHelper.save(new DynamicObject[] { entity.getDynamicObject() });
    }

    @Override
    public <T extends Entity> T findEntityById(Long id, String entityNumber) {
        return commandExecutor.execute(new GetSingleEntityCmd<T>(id, entityNumber));
    }

    @Override
    public void saveModel(ModelEntity model, Map<String, Object> resources) {
        commandExecutor.execute(new SaveModelCmd(model, resources));
    }

    @Override
    public List<ProcessCategoryEntity> getProcateByApplicationId(String applicationId) {
        List<ProcessCategoryEntity> ret = new ArrayList<>();
        // Categories of the application, ordered by id; an application with none gives an empty
        // list.
        for (DynamicObject obj : BusinessDataServiceHelper.load("wf_processcategory", null,
                new QFilter[] { new QFilter("applicationid", "=", applicationId) }, "id")) {
            ret.add(new ProcessCategoryEntityImpl(obj));
        }
        return ret;
    }

    @Override
    public ProcessCategoryEntity getProcateById(Long id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "wf_processcategory");
        return obj == null ? null : new ProcessCategoryEntityImpl(obj);
    }

    @Override
    public <T extends Entity> T saveOrUpdateEntity(T entity) {
        return commandExecutor.execute(new SaveEntityCmd<T>(entity));
    }

    @Override
    public void updateBillSubject(BillSubjectModelEntity entity) {
        SaveServiceHelper.update(new DynamicObject[] { entity.getDynamicObject() });
    }

    @Override
    public EntityQueryBuilder<ModelEntity> createModelQuery() {
        return processEngineConfiguration.getModelEntityManager().createQueryBuilder();
    }

    @Override
    public Long getModelCountByQuery(EntityQueryBuilder<ModelEntity> query) {
        return processEngineConfiguration.getModelEntityManager().countByFilter("id", query.getFilters(), false);
    }

    @Override
    public int getModelKeyAutoNumber(Map<String, String> modelInfo) {
        // The next key number is one more than the count of models already bound to the same bill:
        // with three such models the result is 4. The cast applies to the count before the
        // addition.
        long count = processEngineConfiguration.getModelEntityManager().countByFilter("id",
                new QFilter[] { new QFilter("entrabillid", "=", modelInfo.get("entraBillId")) }, false);
        return (int) count + 1;
    }

    @Override
    public BpmnModel getBpmnModel(Long processDefinitionId, Long processInstanceId) {
        Long definitionId = processDefinitionId;
        // An explicit definition id wins. The instance's history is read only when that id is
        // missing, and an unknown instance leaves the id null.
        if (definitionId == null && processInstanceId != null) {
            DynamicObject instance = QueryServiceHelper.queryOne("wf_hiprocinst", "processdefinitionid",
                    new QFilter[] { new QFilter("id", "=", processInstanceId) });
            definitionId = instance == null ? null : instance.getLong("processdefinitionid");
        }
        // definitionId is reassigned above, so it cannot be captured by the lambda; this
        // effectively final copy is what the command reads.
        Long id = definitionId;
        return commandExecutor.execute(commandContext -> {
            // Each step of definition, then resource, then resource data returns null when the one
            // before is missing, so any gap in the chain yields a null model rather than an
            // exception.
            ProcessDefinitionEntity definition = id == null ? null
                    : commandContext.getProcessEngineConfiguration().getProcessDefinitionEntityManager().findById(id);
            ResourceEntity resource = definition == null || definition.getResourceId() == null ? null
                    : commandContext.getResourceEntityManager().findById(definition.getResourceId());
            return resource == null || resource.getData() == null ? null
                    : ProcessDefinitionUtil.getBpmnModel(resource.getData());
        });
    }


    /**
     * The definition's model: choosing a scheme by the bill's data takes scheme conditions, which
     * the schemes of this build do not have.
     */
    @Override
    public BpmnModel getBpmnModelForScheme(Long processDefinitionId, VariableScope variableScope) {
        return ProcessDefinitionUtil.getBpmnModel(processDefinitionId, null);
    }

    @Override
    public Map<String, Object> getFlowchartInitDataByProcInstId(HistoricProcessInstanceEntity processInstance) {
        Map<String, Object> data = new LinkedHashMap<>();
        // A null instance or an instance whose model cannot be resolved gives an empty map, with
        // no graphJson, passedNodes or activeNodes keys.
        BpmnModel model = processInstance == null ? null
                : getBpmnModel(processInstance.getProcessDefinitionId(), processInstance.getProcessInstanceId());
        if (model == null) {
            return data;
        }
        List<String> passed = new ArrayList<>();
        List<String> active = new ArrayList<>();
        // Activity histories are read in start-time order, so each list keeps the order in which
        // nodes were first reached.
        for (DynamicObject act : BusinessDataServiceHelper.load("wf_hiactinst", "activityid,endtime",
                new QFilter[] { new QFilter("processinstanceid", "=", processInstance.getProcessInstanceId()) },
                "starttime")) {
            // An activity with no end time is still running. A node left earlier and entered again
            // can appear in both lists; duplicates within one list are dropped.
            List<String> nodes = act.get("endtime") == null ? active : passed;
            if (!nodes.contains(act.getString("activityid"))) {
                nodes.add(act.getString("activityid"));
            }
        }
        data.put("graphJson", GraphCodecUtils.convertBpmnModelToJSON(model));
        data.put("passedNodes", passed);
        data.put("activeNodes", active);
        return data;
    }

    @Override
    public List<ApprovalHistoryRecord> getApprovalHistoryRecords(Long processInstanceId, String activityId,
            boolean historic) {
        // The comments of the node's latest stay form the current record; all the other comments
        // of that node are its history.
        Long latestTaskId = latestTaskOfNode(processInstanceId, activityId);
        List<ApprovalHistoryRecord> records = new ArrayList<>();
        for (DynamicObject comment : BusinessDataServiceHelper.load("wf_hicomment",
                "activityname,taskid,groupid,userid,result,message,time",
                new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
                    new QFilter("activityid", "=", activityId) }, "time")) {
            Long taskId = comment.get("taskid") == null ? null : comment.getLong("taskid");
            boolean latest = latestTaskId != null && latestTaskId.equals(taskId);
            // historic true keeps comments of earlier tasks; false keeps those of the latest task.
            // When the node has no latest task, nothing counts as latest, so true returns every
            // comment of the node and false returns none.
            if (latest == historic) {
                continue;
            }
            ApprovalHistoryRecord record = new ApprovalHistoryRecord();
            record.setTaskId(taskId == null ? null : String.valueOf(taskId));
            record.setGroupId(comment.getString("groupid"));
            record.setActivityName(comment.getString("activityname"));
            record.setAssignee(WfUtils.getLocaleValue(WfUtils.findUserName(comment.getLong("userid"))));
            record.setResult(comment.getString("result"));
            record.setMessage(comment.getString("message"));
            record.setTime(WfUtils.parseToUserZoneDateString(comment.getDate("time")));
            records.add(record);
        }
        return records;
    }

    @Override
    public List<AuditPointHistoryRecord> getAuditPointHistoryRecords(Long processInstanceId, String activityId) {
        List<AuditPointHistoryRecord> records = new ArrayList<>();
        Long latestTaskId = latestTaskOfNode(processInstanceId, activityId);
        // Audit points belong to a single task, so a node with no task history has no audit point
        // records.
        if (latestTaskId == null) {
            return records;
        }
        for (DynamicObject point : BusinessDataServiceHelper.load("wf_auditpointinstance",
                "name,type,checkresult,failedreason", new QFilter[] { new QFilter("taskid", "=", latestTaskId) }, "id")) {
            AuditPointHistoryRecord record = new AuditPointHistoryRecord();
            record.setName(point.getString("name"));
            record.setType(point.getString("type"));
            record.setCheckResult(point.getString("checkresult"));
            record.setFailedReason(point.getString("failedreason"));
            records.add(record);
        }
        return records;
    }

    /**
     * The task of the node's latest stay (its newest activity history); null when it has none.
     */
    private static Long latestTaskOfNode(Long processInstanceId, String activityId) {
        // Stays are sorted ascending by start time, so the last element is the newest.
        DynamicObject[] stays = BusinessDataServiceHelper.load("wf_hiactinst", "taskid,starttime",
                new QFilter[] { new QFilter("processinstanceid", "=", processInstanceId),
                    new QFilter("activityid", "=", activityId) }, "starttime");
        // Either no stay at all or a newest stay without a task gives null; an older stay's task
        // is never used instead.
        if (stays.length == 0 || stays[stays.length - 1].get("taskid") == null) {
            return null;
        }
        return stays[stays.length - 1].getLong("taskid");
    }

    @Override
    public ResourceEntity getResourceById(Long id) {
        return commandExecutor.execute(commandContext -> commandContext.getResourceEntityManager().findById(id));
    }

    @Override
    public void deleteAllRuntimeDatasByProcessInstanceId(Long processInstanceId) {
        // One filter array is reused for every runtime table keyed by process instance.
        QFilter[] ofInstance = { new QFilter("processinstanceid", "=", processInstanceId) };
        List<Long> taskIds = new ArrayList<>();
        // Task ids are collected before any deletion, because the participants linked by task id
        // can only be found while the task rows still exist.
        for (DynamicObject task : QueryServiceHelper.query("wf_task", "id", ofInstance)) {
            taskIds.add(task.getLong("id"));
        }
        // Participants are removed both by their task ids and by their own process instance id,
        // and both before the tasks they point at are deleted.
        DeleteServiceHelper.delete("wf_participant", new QFilter[] { new QFilter("taskid", "in", taskIds) });
        DeleteServiceHelper.delete("wf_participant", ofInstance);
        DeleteServiceHelper.delete("wf_task", ofInstance);
        DeleteServiceHelper.delete("wf_variable", ofInstance);
        DeleteServiceHelper.delete("wf_execution", ofInstance);
    }

    @Override
    public Map<Long, ILocaleString> getParticipantDisplayValue(DynamicObjectCollection users, VariableScope execution,
            ILocaleString displayInfo, String entityNumber, String businessKey) {
        return commandExecutor.execute(commandContext -> ParticipantExpressionParsing.getParticipantExpressionParsing()
                .getParticipantDisplayValue(users, execution, displayInfo, entityNumber, businessKey));
    }

    @Override
    public Map<String, Object> calculateAuditPointCheckResult(String businessRule, TaskEntity task, String key) {
        Map<String, Object> result = new HashMap<>();
        try {
            // An empty business rule counts as passed without evaluating anything; otherwise the
            // rule is evaluated against the task's execution.
            boolean passed = commandExecutor.execute(commandContext -> WfUtils.isEmpty(businessRule)
                    || ConditionUtil.hasTrueCondition(businessRule, task.getExecution(), null));
            result.put("isPassed", passed);
        } catch (Exception e) {
            result.put("isPassed", Boolean.FALSE);
            result.put("failedReason", String.format("%s: %s", key, e.getMessage()));
        }
        return result;
    }

    @Override
    public String getBillExpressionParsedValue(String businessKey, String entityNumber, String expression,
            TaskEntity task) {
        // The expression is resolved against the bill loaded by business key and entity number,
        // and against the task's execution variables.
        return commandExecutor.execute(commandContext -> ExpressionCalculatorUtil.contentParser(expression,
                WfUtils.findBusinessObject(businessKey, entityNumber), task.getExecution(), false));
    }
}
