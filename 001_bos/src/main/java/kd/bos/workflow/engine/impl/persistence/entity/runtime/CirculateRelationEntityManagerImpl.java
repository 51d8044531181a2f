/*
 * Records and reads rows that link a business bill to the bill it was generated from inside a
 * business-flow process, and builds relation trees from them. recordCirculateRelationShip writes
 * one row per direct source bill when an execution reaches a matching node, and can first write
 * placeholder rows for sources that have none; insertEntity turns a repeat write into an update of
 * the activity fields. updateCriculateRelation later repoints stored rows at a historic activity
 * instance. getBillCirculateRelations loads every row of one trace number or process instance into
 * an in-memory model and assembles BillRelation trees from it, either from the root bills or
 * upward from one business key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMountException;

public class CirculateRelationEntityManagerImpl extends AbstractEntityManager<CirculateRelationEntity>
    implements CirculateRelationEntityManager {

    public CirculateRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends CirculateRelationEntity> getManagedEntityClass() {
        return CirculateRelationEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Comma-joined select list of 21 columns, used by insertEntity and the find methods; a new
        // column needs both another %s in the pattern and another argument, or String.format drops
        // it or fails.
        return String.format(
                "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
               BillCirculateRelationConstants.ENTITYNUMBER, BillCirculateRelationConstants.BUSINESSKEY, BillCirculateRelationConstants.SOURCEID, BillCirculateRelationConstants.BIZTRACENO,
               BillCirculateRelationConstants.PROCINSTID, BillCirculateRelationConstants.PARENTPROCINSTID, BillCirculateRelationConstants.EXECUTIONID, BillCirculateRelationConstants.ACTIVITYID,
               BillCirculateRelationConstants.ACTINSTID, BillCirculateRelationConstants.BIZEVENTID, BillCirculateRelationConstants.BIZTRACEDESC, BillCirculateRelationConstants.ACTIVITYTYPE,
               BillCirculateRelationConstants.BILLNO, BillCirculateRelationConstants.STATUS, BillCirculateRelationConstants.TYPE, BillCirculateRelationConstants.PROCIDENTIFIER,
               BillCirculateRelationConstants.BIZIDENTIFIER, BillCirculateRelationConstants.CREATORID, BillCirculateRelationConstants.CREATEDATE, BillCirculateRelationConstants.MODIFIERID,
               BillCirculateRelationConstants.MODIFYDATE);
    }

    @Override
    public void recordCirculateRelationShip(ExecutionEntity execution, FlowElement currentElement) {
        // 开关控制
        if ("false".equals(WfConfigurationUtil.getConfigCenterVal("workflow.relationGraph.recordRelationData"))) {
            // Only the exact config value "false" turns recording off; a missing value leaves it
            // on.
            return;
        }
        // Only bill, start, user, call-activity and auto-task nodes record relations; any other
        // node returns without touching the store.
        if (!isMatchedElementType(currentElement)) {
            return;
        }
        try {
            // Keys are source entity numbers, values the source bill ids of each; the bpmn model
            // supplies the process identifier for every row written below.
            Map<String, Set<String>> srcBills = BizFlowUtil.getDirectSourceBills(execution.getEntityNumber(), execution.getBusinessKey());
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), execution.getSchemeId(), execution.getProcessInstanceId());
            // 根据来源单据创建流转关系
            if (!srcBills.isEmpty()) {
                // Only a Boolean TRUE variable enables auto-creation; a missing or non-Boolean
                // value counts as false.
                boolean autoCreate = Boolean.TRUE.equals(execution.getVariable("autoCreateSourceRelation"));
                Map<String, Boolean> existsState = getSourceExistsState(srcBills);
                Set<String> notExistsBillIds = new HashSet<>(16);
                for (Map.Entry<String, Boolean> entry : existsState.entrySet()) {
                    if (!entry.getValue()) {
                        notExistsBillIds.add(entry.getKey());
                    }
                }
                String bizTraceNo = execution.getBizTraceNo();
                // Filled only when auto-creating, mapping each source entity number to the field
                // that holds its bill number, so bill numbers can be read for sources that have no
                // row yet.
                Map<String, String> fieldMap = new HashMap<>(srcBills.size());
                if (autoCreate) {
                    BizFlowGraphUtil.initEntityBillNoField(fieldMap, srcBills.keySet());
                }
                String billNo = execution.getBillNo();
                for (Map.Entry<String, Set<String>> entry : srcBills.entrySet()) {
                    String entityNumber = entry.getKey();
                    // 不存在的源单据字段bill_no初始化
                    Sets.SetView<String> billIds = Sets.intersection(notExistsBillIds, entry.getValue());
                    // billIds is the live intersection of the missing ids with this entity's ids;
                    // bill numbers are loaded only for those, and only when they will be
                    // auto-created.
                    Map<String, String> billNoMap = new HashMap<>(billIds.size());
                    if (autoCreate && !billIds.isEmpty()) {
                        String billNoField = fieldMap.get(entityNumber);
                        BizFlowGraphUtil.initEntityBillNoMap(entityNumber, billIds, billNoField, billNoMap);
                    }
                    // One row per source bill. Example: sources 1 (already recorded) and 2 (not),
                    // auto-creation off, gives a row with source 1 and a row with a null source,
                    // so the second acts as a root in the graph.
                    for (String srcBill : entry.getValue()) {
                        // The two-argument overload takes node data from the execution's current
                        // flow element, not from the currentElement parameter.
                        CirculateRelationEntity entity = createEntity(bpmnModel, execution);
                        entity.setSourceBillId(srcBill);
                        entity.setBillNo(billNo);
                        // 来源单据不存在
                        if (!existsState.get(srcBill)) {
                            // Auto-creation first inserts a completed placeholder row for the
                            // missing source, with no process or activity data, so the new row's
                            // source points to a stored node.
                            if (autoCreate) {
                                CirculateRelationEntity sourceEntity =
                                    autoCreateSourceRelation(entityNumber, srcBill, billNoMap.get(srcBill), bizTraceNo);
                                insertEntity(sourceEntity);
                            }
                            else {
                                entity.setSourceBillId(null);
                            }
                        }
                        // 插入实体
                        insertEntity(entity);
                    }
                }
            }
            // 没有源单据
            else {
                // Without source bills the row has no source id and takes its node data from the
                // element passed in.
                CirculateRelationEntity entity = createEntity(bpmnModel, execution, currentElement);
                insertEntity(entity);
            }
        }
        catch (Exception e) {
            // Any failure, including one from a lookup or an insert, is rethrown as a mount
            // exception carrying the entity number, business key and stack trace, so it reaches
            // the caller.
            throw new WFMountException(WFErrorCode.getMountRelationException(), new String[] {execution.getEntityNumber(), execution.getBusinessKey(), WfUtils.getExceptionStacktrace(e)});
        }
    }
    
    /**
     * 来源单据存在状态
     */
    private Map<String, Boolean> getSourceExistsState(Map<String, Set<String>> srcBills) {
        // Flattens source ids of all entity numbers, defaults each to false, then one IN query on
        // business key marks as true every id that already has a row of any entity number or
        // trace. Example: {A:[1,2], B:[3]} with a stored row for 2 gives {1:false, 2:true,
        // 3:false}.
        Set<String> sourceBillIds = new HashSet<>(16);
        for (Map.Entry<String, Set<String>> entry : srcBills.entrySet()) {
            sourceBillIds.addAll(entry.getValue());
        }
        Map<String, Boolean> stateMap = new HashMap<>(sourceBillIds.size());
        for (String bill : sourceBillIds) {
            stateMap.put(bill, false);
        }
        QFilter[] filters = new QFilter[] {
            new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "in", sourceBillIds)
        };
        List<CirculateRelationEntity> entities = findByQueryFilters(filters, BillCirculateRelationConstants.BUSINESSKEY, null);
        for (CirculateRelationEntity entity : entities) {
            stateMap.put(entity.getBusinessKey(), true);
        }
        return stateMap;
    }
    
    /**
     * 是否符合要记录流转关系的节点类型
     */
    private boolean isMatchedElementType(FlowElement currentElement) {
        return currentElement instanceof BillTask || 
                currentElement instanceof StartEvent ||
                currentElement instanceof UserTask ||
                currentElement instanceof CallActivity ||
                currentElement instanceof AutoTask;
    }
    
    private boolean isMatchedActivityType(String type) {
        // String counterpart of isMatchedElementType for historic activity types; the start event
        // is matched by its type name StartSignalEvent.
        return "BillTask".equals(type) || 
                "StartSignalEvent".equals(type) ||
                "UserTask".equals(type) ||
                "CallActivity".equals(type) ||
                "AutoTask".equals(type);
    }

    /**
     * 插入流转关系单据
     */
    private void insertEntity(CirculateRelationEntity entity) {
        // A row counts as a duplicate when entity number, business key and source id match, plus
        // the trace number when the new row has one, otherwise the process instance id.
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter(BillCirculateRelationConstants.ENTITYNUMBER, "=", entity.getEntityNumber());
        filters[1] = new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "=", entity.getBusinessKey());
        filters[2] = new QFilter(BillCirculateRelationConstants.SOURCEID, "=", entity.getSourceBillId());
        if (WfUtils.isNotEmpty(entity.getBizTraceNo())) {
            filters[3] = new QFilter(BillCirculateRelationConstants.BIZTRACENO, "=", entity.getBizTraceNo());
        }
        else {
            filters[3] = new QFilter(BillCirculateRelationConstants.PROCINSTID, "=", entity.getProcinstId());
        }

        List<CirculateRelationEntity> result = findByQueryFilters(filters, getSelectFields(), null);
        if (result == null || result.isEmpty()) {
            insert(entity);
        }
        else {
            // On a duplicate only the first match is changed, and only its activity-instance id,
            // activity id and activity type; status, bill number and other fields keep their
            // stored values.
            CirculateRelationEntity relationEntity = result.get(0);
            // 发生相同流转关系时，更新节点信息
            relationEntity.setActInstId(entity.getActInstId());
            relationEntity.setActivityId(entity.getActivityId());
            relationEntity.setActivityType(entity.getActivityType());
            update(relationEntity);
            logger.debug(String.format("entityNumber: %s businessKey: %s hiactInstId: %s empty sourceId exists!", entity.getEntityNumber(), entity.getBusinessKey(),
                    entity.getActInstId()));
        }
    }

    /**
     * 创建流转关系实体
     */
    private CirculateRelationEntity createEntity(BpmnModel bpmnModel, ExecutionEntity execution) {
        return createEntity(bpmnModel, execution, execution.getCurrentFlowElement());
    }

    /**
     * 创建流转关系实体
     */
    private CirculateRelationEntity createEntity(BpmnModel bpmnModel, ExecutionEntity execution, FlowElement currentElement) {
        // New rows start as underway business-flow rows with no source id, which callers set; node
        // fields stay unset when no element is given.
        CirculateRelationEntity entity = create();
        entity.setBillNo(execution.getBillNo());
        entity.setEntityNumber(execution.getEntityNumber());
        entity.setBusinessKey(execution.getBusinessKey());
        entity.setBizTraceNo(execution.getBizTraceNo());
        entity.setProcinstId(execution.getProcessInstanceId());
        entity.setExecutionId(execution.getId());
        entity.setActInstId(execution.getCurrentActInstId());
        entity.setStatus(BillCirculateRelationConstants.STATUS_UNDERWAY);
        entity.setType(BillCirculateRelationConstants.TYPE_BIZFLOW);
        entity.setProcIdentifier(bpmnModel.getMainProcess().getBusinessId());
        if (currentElement != null) {
            entity.setBizIdentifier(currentElement.getBizIdentifyKey());
            entity.setActivityId(currentElement.getId());
            entity.setActivityType(currentElement.getType());
        }
        return entity;
    }

    private CirculateRelationEntity autoCreateSourceRelation(String entityNumber, String businessKey, String billNo, String bizTraceNo) {
        // Placeholder row for a source bill that has no relation yet; it carries no process
        // instance or activity data, only the identity, bill number and trace number needed to
        // show it as a completed node.
        CirculateRelationEntity entity = create();
        entity.setEntityNumber(entityNumber);
        entity.setBusinessKey(businessKey);
        entity.setBillNo(billNo);
        entity.setBizTraceNo(bizTraceNo);
        entity.setStatus(BillCirculateRelationConstants.STATUS_COMPLETE);
        entity.setType(BillCirculateRelationConstants.TYPE_BIZFLOW);
        return entity;
    }

    @Override
    public List<BillRelation> getBillCirculateRelations(Long processInstanceId, String businessKey) {
        // A missing process instance leaves the trace number null, so rows are then selected by
        // process instance id alone.
        List<BillRelation> datas = new ArrayList<>(16);
        // 根据流程实例id找到对应的流程实例
        HistoricProcessInstanceEntity processInstance = getHistoricProcessInstanceEntityManager().findById(processInstanceId);
        // 业务追踪号
        String bizTraceNo = processInstance != null ? processInstance.getBizTraceNo() : null;
        // 加载后直接封装成对象
        EntityQueryBuilder<CirculateRelationEntity> queryBuilder = getBasicQueryBuilder(processInstanceId, bizTraceNo);
        List<CirculateRelationEntity> relations = findByQueryBuilder(queryBuilder);
        // All rows are loaded once and every later parent and target lookup runs against this
        // model, not the database; entityMap is shared by all getEntityName calls of this request.
        CirculateRelationsDBModel dbModel = new CirculateRelationsDBModel(relations);
        Map<String, String> entityMap = new HashMap<>();
        // 指定businessKey，构建指定businessKey的流转关系
        if (WfUtils.isNotEmpty(businessKey)) {
            // For a given business key each of its rows is built with its targets below it, then,
            // if it has a source, walked upward so the tree returned starts at its root bill.
            List<CirculateRelationEntity> entities = dbModel.findByBusinessKey(businessKey);
            Set<String> businessKeys = new HashSet<>(16);
            for (CirculateRelationEntity entity : entities) {
                BillRelation relation = getBillRelation(dbModel, entity, entityMap, businessKeys);
                // 该businessKey对应的单据没有来源单据
                if (WfUtils.isEmpty(entity.getSourceBillId())) {
                    datas.add(relation);
                }
                // 有来源单据，递归
                else {
                    addSourceBillRelations(datas, dbModel, entity, relation, entityMap, businessKeys);
                }
            }
        }
        // 全量查询
        else {
            // Without a business key, rows found under source id " " are the roots; businessKeys
            // is seeded with " " so a row whose own key is " " is returned without being expanded.
            List<CirculateRelationEntity> entities = dbModel.findBySourceId(" ");
            if (entities.isEmpty()) {
                return datas;
            }
            Set<String> businessKeys = new HashSet<>(16);
            businessKeys.add(" ");
            for (CirculateRelationEntity entity : entities) {
                datas.add(getBillRelation(dbModel, entity, entityMap, businessKeys));
            }
        }
        return datas;
    }

    private void addSourceBillRelations(List<BillRelation> datas, CirculateRelationsDBModel dbModel, CirculateRelationEntity entity, BillRelation relation,
            Map<String, String> entityMap, Set<String> businessKeys) {
        // Parents are rows whose business key equals this row's source id. A missing parent only
        // logs a warning, so that chain adds nothing to datas; a bill with two parent rows puts
        // the child under both and can yield two roots.
        List<CirculateRelationEntity> parents = dbModel.findByBusinessKey(entity.getSourceBillId());
        if (parents.isEmpty()) {
            logger.warn(String.format("source %s cann't found. businessKey: %s", entity.getSourceBillId(), entity.getBusinessKey()));
        }
        else {
            for (CirculateRelationEntity parent : parents) {
                // Parents are built without recursion so only the path leading to the child is
                // attached; other targets of the parent are left out.
                BillRelation parentRelation = getBillRelation(dbModel, parent, entityMap, businessKeys, false);
                parentRelation.getTargets().add(relation);
                if (WfUtils.isEmpty(parent.getSourceBillId())) {
                    datas.add(parentRelation);
                }
                else {
                    addSourceBillRelations(datas, dbModel, parent, parentRelation, entityMap, businessKeys);
                }
            }
        }
    }

    /**
     * 查询条件
     *
     * @param processInstanceId 流程实例id
     */
    private EntityQueryBuilder<CirculateRelationEntity> getBasicQueryBuilder(Long processInstanceId, String bizTraceNo) {
        EntityQueryBuilder<CirculateRelationEntity> queryBuilder = createQueryBuilder();
        // A trace number, when present, wins so that rows of every process in the same trace are
        // included; ordering by id keeps insertion order, which sets the order of roots and
        // targets.
        if (WfUtils.isNotEmpty(bizTraceNo)) {
            queryBuilder.addFilter(BillCirculateRelationConstants.BIZTRACENO, bizTraceNo);
        }
        else {
            queryBuilder.addFilter(BillCirculateRelationConstants.PROCINSTID, processInstanceId);
        }
        return queryBuilder.orderBy(String.format("%s ASC", "id"));
    }

    private List<CirculateRelationEntity> findTargetBillDatas(CirculateRelationsDBModel dbModel, CirculateRelationEntity entity) {
        // Targets are rows whose source id equals this row's business key.
        return dbModel.findBySourceId(entity.getBusinessKey());
    }

    private BillRelation getBillRelation(CirculateRelationsDBModel dbModel, CirculateRelationEntity entity, Map<String, String> entityMap, Set<String> businessKeys) {
        return getBillRelation(dbModel, entity, entityMap, businessKeys, true);
    }

    /**
     * 获取流转关系
     */
    private BillRelation getBillRelation(CirculateRelationsDBModel dbModel, CirculateRelationEntity entity, Map<String, String> entityMap, Set<String> businessKeys,
            boolean recursion) {
        // Node fields are filled before the visited check, so a bill reached a second time still
        // appears as a node, just without targets.
        BillRelation data = new BillRelation();
        data.setId(entity.getId());
        data.setBillNo(entity.getBillNo());
        data.setStatus(entity.getStatus());
        data.setActivityType(entity.getActivityType());
        data.setActivityInstId(entity.getActInstId());
        data.setBusinessKey(entity.getBusinessKey());
        data.setUniqueKey(entity.getEntityNumber(), entity.getBusinessKey());
        data.setEntityNumber(entity.getEntityNumber());
        data.setEntityName(BizFlowUtil.getEntityName(entityMap, entity.getEntityNumber()));
        if (businessKeys.contains(entity.getBusinessKey())) {
            logger.debug(String.format("%s(%s) already queried.", entity.getBusinessKey(), entity.getEntityNumber()));
            return data;
        }
        List<CirculateRelationEntity> entities = findTargetBillDatas(dbModel, entity);
        // The key is marked before recursing, which stops cycles such as A to B to A; with
        // recursion false the key is still marked but the targets are not attached.
        businessKeys.add(entity.getBusinessKey());
        if (recursion && !entities.isEmpty()) {
            for (CirculateRelationEntity et : entities) {
                data.getTargets().add(getBillRelation(dbModel, et, entityMap, businessKeys));
            }
        }
        return data;
    }

    @Override
    public void updateCriculateRelation(HistoricActivityInstanceEntity hisActInst) {
        String type = hisActInst.getActivityType();
        // Non-matching activity types are skipped before any database read.
        if (!isMatchedActivityType(type)) {
            logger.debug(String.format("sourceElementId: %s, activityType: %s", hisActInst.getSourceElementId(), type));
            return;
        }
        // Only the process type column is loaded; relations are updated only for business-flow
        // processes.
        HistoricProcessInstanceEntity hisProcInst = getHistoricProcessInstanceEntityManager().findById(hisActInst.getProcessInstanceId(), "processtype");
        if (!ModelType.BizFlow.name().equals(hisProcInst.getProcessType())) {
            logger.debug(
                    String.format("businessKey: %s, processInstanceId: %s, hiactinstId: %s is not BizFlow.", hisActInst.getBusinessKey(), hisActInst.getProcessInstanceId(), hisActInst.getId()));
            return;
        }
        List<CirculateRelationEntity> result = findCirculateRelationsByEntityAndBusinessKey(hisActInst.getBusinessKey(), hisActInst.getEntityNumber());
        if (result != null && !result.isEmpty()) {
            CirculateRelationEntity relationEntity = null;
            // A single row is overwritten with the new activity data and the element's business
            // identifier from the model when it still points at the start event or the activity
            // instance has no source element; nothing else is checked then.
            if (result.size() == 1) {
                relationEntity = result.get(0);
                if ("StartSignalEvent".equals(relationEntity.getActivityType()) || WfUtils.isEmpty(hisActInst.getSourceElementId())) {
                    relationEntity.setActInstId(hisActInst.getId());
                    relationEntity.setActivityId(hisActInst.getActivityId());
                    relationEntity.setActivityType(hisActInst.getActivityType());
                    BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(hisActInst.getProcessDefinitionId(), hisActInst.getProcessInstanceId());
                    relationEntity.setBizIdentifier(bpmnModel.getFlowElement(hisActInst.getActivityId()).getBizIdentifyKey());
                    update(relationEntity);
                    return;
                }
            }
            // Otherwise every row whose stored activity-instance id equals the source element id
            // is repointed at this activity instance; only the activity-instance id changes.
            for (CirculateRelationEntity entity : result) {
                if (hisActInst.getSourceElementId() != null && hisActInst.getSourceElementId().equals(entity.getActInstId())) {
                    relationEntity = entity;
                    relationEntity.setActInstId(hisActInst.getId());
                    update(relationEntity);
                }
            }           
        }
        else {
            // No rows for this bill means nothing is updated; the case is only logged.
            logger.debug(String.format("EntityNumber: %s BusinessKey: %s ActInstId: %s can not found!", hisActInst.getEntityNumber(), hisActInst.getBusinessKey(),
                    hisActInst.getSourceElementId()));
        }
    }

    @Override
    public List<CirculateRelationEntity> findCirculateRelationsByEntityAndBusinessKey(String srcBusinessKey, String srcEntityNumber) {
        // Exact match on both business key and entity number; a null result becomes an empty list,
        // so callers need no null check.
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "=", srcBusinessKey);
        filters[1] = new QFilter(BillCirculateRelationConstants.ENTITYNUMBER, "=", srcEntityNumber);
        List<CirculateRelationEntity> ret = findByQueryFilters(filters, getSelectFields(), null);
        return ret == null ? Collections.emptyList() : ret;
    }

    @Override
    public List<CirculateRelationEntity> findCirculateRelationsByBusinessKeys(Set<String> tarIds) {
        QFilter[] filters = new QFilter[2];
        // Matches by business key only, across all entity numbers.
        filters[0] = new QFilter(BillCirculateRelationConstants.BUSINESSKEY, "in", tarIds);
        List<CirculateRelationEntity> ret = findByQueryFilters(filters, getSelectFields(), null);
        return ret == null ? Collections.emptyList() : ret;
    }

    @Override
    public CirculateRelationEntity createCirculateRelationEntity(CirculateRelationEntity src, BusinessObject bo) {
        // Returns null, inserting nothing, when there is no business object or it has no business
        // key.
        if (bo == null || WfUtils.isEmpty(bo.getBusinessKey())) {
            return null;
        }
        // Bill number is read from the target bill itself, not copied from src.
        String billNo = TaskBehaviorUtil.getTaskBillNo(bo.getEntityNumber(), bo.getBusinessKey());
        CirculateRelationEntity entity = innerCreateBySrc(src, billNo, bo.getEntityNumber(), bo.getBusinessKey());
        // Inserted directly, so the duplicate check of insertEntity is not applied here.
        insert(entity);
        return entity;
    }

    private CirculateRelationEntity innerCreateBySrc(CirculateRelationEntity src, String billNo, String entityNumber, String businessKey) {
        // The copy takes process, execution and activity data from src and uses src's business key
        // as its source id, so the new bill shows as a completed target of src in the graph.
        CirculateRelationEntity entity = create();
        entity.setBillNo(billNo);
        entity.setEntityNumber(entityNumber);
        entity.setBusinessKey(businessKey);
        entity.setBizTraceNo(src.getBizTraceNo());
        entity.setProcinstId(src.getProcinstId());
        entity.setExecutionId(src.getExecutionId());
        entity.setActInstId(src.getActInstId());
        entity.setStatus(BillCirculateRelationConstants.STATUS_COMPLETE);
        entity.setType(BillCirculateRelationConstants.TYPE_BIZFLOW);
        entity.setProcIdentifier(src.getProcIdentifier());
        entity.setBizIdentifier(src.getBizIdentifier());
        entity.setActivityId(src.getActivityId());
        entity.setActivityType(src.getActivityType());
        entity.setSourceBillId(src.getBusinessKey());
        return entity;
    }
}
