package kd.bos.workflow.bizflow.graph.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillCardNode;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * Helpers of the bill relation graph: the keys of its bills, their numbers, types and cards, and
 * the model elements and flows the graph is drawn with.
 */
public class BizFlowGraphUtil {

    private static final String BILL_NO = "billno";
    /** The permission item to view a bill. */
    private static final String VIEW_PERMISSION_ITEM = "47150e89000000ac";
    private static final AtomicInteger STACKED_INDEX = new AtomicInteger();

    private BizFlowGraphUtil() {
    }

    /**
     * The key of a bill in the graph: its entity number and business key.
     */
    public static String getUniqueKey(String entityNumber, String businessKey) {
        return entityNumber + "_" + businessKey;
    }

    /**
     * The field holding the bill number of each entity: bills keep their number in "billno".
     */
    public static void initEntityBillNoField(Map<String, String> fieldMap, Set<String> entityNumbers) {
        for (String entityNumber : entityNumbers) {
            fieldMap.put(entityNumber, BILL_NO);
        }
    }

    /**
     * The numbers of the entity's bills, by their unique keys.
     */
    public static void initEntityBillNoMap(String entityNumber, Set<String> billIds, String billNoField,
            Map<String, String> billNoMap) {
        if (billNoField == null || billIds.isEmpty()) {
            return;
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityNumber, "id," + billNoField,
                new QFilter[] { new QFilter("id", "in", billIds) })) {
            billNoMap.put(getUniqueKey(entityNumber, bill.getString("id")), bill.getString(billNoField));
        }
    }

    /**
     * An empty model of the type with a main process of the number.
     */
    public static BpmnModel createBpmnModel(String modelType, String processNumber) {
        Process process = new Process();
        process.setId(processNumber);
        process.setNumber(processNumber);
        BpmnModel model = new BpmnModel();
        model.setType(modelType);
        model.setMainProcess(process);
        return model;
    }

    /**
     * A card element of the type ("billCard") with the id.
     */
    public static FlowElement createFlowElement(BpmnModel bpmnModel, String elementType, String id) {
        return new BillCardNode(elementType, id);
    }

    public static String createElementId(String processNumber, String elementType, int index) {
        return processNumber + "_" + elementType + "_" + index;
    }

    /**
     * A stacked card element of the process, with an id of its own.
     */
    public static FlowNode createStackedTask(BpmnModel bpmnModel, String processNumber) {
        String type = "stackedBillCard";
        return new BillCardNode(type, createElementId(processNumber, type, STACKED_INDEX.incrementAndGet()));
    }

    /**
     * A flow from the source element to the target element, named after both.
     */
    public static SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement sourceEle, FlowElement targetEle) {
        SequenceFlow flow = new SequenceFlow();
        flow.setId(sourceEle.getId() + "-" + targetEle.getId());
        flow.setSourceRef(sourceEle.getId());
        flow.setTargetRef(targetEle.getId());
        flow.setSourceFlowElement(sourceEle);
        flow.setTargetFlowElement(targetEle);
        return flow;
    }

    /**
     * Adds the flow to the process as the connection from the source to the target.
     */
    public static void addFlowInProcessAndConnect(Map<String, BillRelation> relMap, Process process,
            BillRelation source, SequenceFlow flow, BillRelation target) {
        process.addFlowElement(flow);
        source.getTgtFlows().add(flow);
        target.getSrcFlows().add(flow);
        FlowElement sourceEle = source.getSelf(relMap);
        FlowElement targetEle = target.getSelf(relMap);
        if (sourceEle instanceof FlowNode) {
            ((FlowNode) sourceEle).getOutgoingFlows().add(flow);
        }
        if (targetEle instanceof FlowNode) {
            ((FlowNode) targetEle).getIncomingFlows().add(flow);
        }
    }

    /**
     * Cuts the relation from the other node (its source when otherIsSource, else its target) and
     * removes the flows between them; gives the place the target had among the source's targets,
     * -1 when it was not there.
     */
    public static int disconnectRelation(Map<String, BillRelation> relMap, Process process, BillRelation relation,
            BillRelation other, boolean otherIsSource) {
        BillRelation source = otherIsSource ? other : relation;
        BillRelation target = otherIsSource ? relation : other;
        int index = source.getTargets().indexOf(target);
        if (index >= 0) {
            source.getTargets().remove(index);
        }
        target.getSources().remove(source);
        String sourceId = source.getResourceId(relMap);
        String targetId = target.getResourceId(relMap);
        Iterator<SequenceFlow> flows = source.getTgtFlows().iterator();
        while (flows.hasNext()) {
            SequenceFlow flow = flows.next();
            if (flow.getSourceRef().equals(sourceId) && flow.getTargetRef().equals(targetId)) {
                flows.remove();
                target.getSrcFlows().remove(flow);
                process.removeFlowElement(flow.getId());
                FlowElement sourceEle = source.getSelf(relMap);
                FlowElement targetEle = target.getSelf(relMap);
                if (sourceEle instanceof FlowNode) {
                    ((FlowNode) sourceEle).getOutgoingFlows().remove(flow);
                }
                if (targetEle instanceof FlowNode) {
                    ((FlowNode) targetEle).getIncomingFlows().remove(flow);
                }
            }
        }
        return index;
    }

    /**
     * Connects the stacked card to the other node by the flow: the other node is its source when
     * otherIsSource, taking the card at the index among its targets, else its target.
     */
    public static void connectRelation(Map<String, BillRelation> relMap, Process process, SequenceFlow flow,
            StackedBillRelation stacked, BillRelation other, int index, boolean otherIsSource) {
        BillRelation source = otherIsSource ? other : stacked;
        BillRelation target = otherIsSource ? stacked : other;
        if (!source.getTargets().contains(target)) {
            List<BillRelation> targets = source.getTargets();
            if (index >= 0 && index <= targets.size()) {
                targets.add(index, target);
            } else {
                targets.add(target);
            }
        }
        if (!target.getSources().contains(source)) {
            target.getSources().add(source);
        }
        addFlowInProcessAndConnect(relMap, process, source, flow, target);
    }

    public static void connectRelation(Map<String, BillRelation> relMap, Process process, SequenceFlow flow,
            StackedBillRelation stacked, BillRelation other, boolean otherIsSource) {
        connectRelation(relMap, process, flow, stacked, other, -1, otherIsSource);
    }

    /**
     * One node standing for the bills, drawn as the stacked card; it is complete when they all are.
     */
    public static StackedBillRelation createStackedBillRelation(FlowNode stackedTask, List<BillRelation> relations) {
        StackedBillRelation stacked = new StackedBillRelation();
        BillRelation first = relations.get(0);
        stacked.setEntityNumber(first.getEntityNumber());
        stacked.setEntityName(first.getEntityName());
        String status = "complete";
        for (BillRelation relation : relations) {
            stacked.getStackedBusKeys().add(relation.getBusinessKey());
            if (!"complete".equals(relation.getStatus())) {
                status = relation.getStatus();
            }
        }
        stacked.setBusinessKey(String.join(",", stacked.getStackedBusKeys()));
        stacked.setStatus(status);
        stacked.setUniqueKey(stackedTask.getId());
        stacked.setSelf(stackedTask);
        return stacked;
    }

    /**
     * The node's targets that are drawn where they are (not shadows of nodes drawn elsewhere).
     */
    public static List<BillRelation> getNodeTargetsWithoutShadow(BillRelation relation) {
        List<BillRelation> targets = new ArrayList<>(relation.getTargets().size());
        for (BillRelation target : relation.getTargets()) {
            if (!target.isShadow()) {
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * The entity's bills grouped by their bill type ("billtype"); bills without one are left out.
     */
    public static Map<Long, List<String>> groupBillsByBillType(String entityNumber, List<String> businessKeys) {
        Map<Long, List<String>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityNumber, "id,billtype",
                new QFilter[] { new QFilter("id", "in", businessKeys) })) {
            long billType = bill.getLong("billtype");
            if (billType != 0L) {
                groups.computeIfAbsent(billType, k -> new ArrayList<>()).add(bill.getString("id"));
            }
        }
        return groups;
    }

    /**
     * The bill types ("bos_billtype": name, layout) by id.
     */
    public static Map<Long, BillTypeInfo> getBillTypeInfos(Set<Long> billTypeIds) {
        Map<Long, BillTypeInfo> infos = new HashMap<>();
        for (DynamicObject type : BusinessDataServiceHelper.load("bos_billtype", "id,name,layout",
                new QFilter[] { new QFilter("id", "in", billTypeIds) })) {
            infos.put(type.getLong("id"), new BillTypeInfo(type.getString("name"), type.getString("layout")));
        }
        return infos;
    }

    /**
     * The card plugins of the entities that set one in their workflow settings.
     */
    public static Map<String, BillCardPlugin> getBillRelationCardPlugin(Set<String> entityNumbers) {
        Map<String, BillCardPlugin> plugins = new HashMap<>();
        for (DynamicObject subject : BusinessDataServiceHelper.load("wf_billsubjectmodel",
                "entitynumber,pushstatusplugin", new QFilter[] { new QFilter("entitynumber", "in", entityNumbers) })) {
            plugins.put(subject.getString("entitynumber"), new BillCardPlugin(subject.getString("pushstatusplugin")));
        }
        return plugins;
    }

    /**
     * The bills of the cards, by unique key; a bill that no longer exists has none. A card is
     * permitted when the viewer may view bills of its entity in the app.
     */
    public static Map<String, CardBillInfo> getBillCardData(Map<String, List<BillRelation>> billCardRels,
            Map<String, List<BillRelation>> stackedBillRels, Map<String, BillCardPlugin> pluginMap, String appId) {
        Map<String, List<String>> keysByEntity = new HashMap<>();
        for (Map.Entry<String, List<BillRelation>> entry : billCardRels.entrySet()) {
            for (BillRelation relation : entry.getValue()) {
                keysByEntity.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(relation.getBusinessKey());
            }
        }
        for (Map.Entry<String, List<BillRelation>> entry : stackedBillRels.entrySet()) {
            for (BillRelation relation : entry.getValue()) {
                keysByEntity.computeIfAbsent(entry.getKey(), k -> new ArrayList<>())
                        .addAll(((StackedBillRelation) relation).getStackedBusKeys());
            }
        }
        Map<String, CardBillInfo> infos = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : keysByEntity.entrySet()) {
            String entityNumber = entry.getKey();
            Map<String, DynamicObject> bills = new HashMap<>();
            if (entityNumber != null) {
                for (DynamicObject bill : BusinessDataServiceHelper.load(entityNumber, null,
                        new QFilter[] { new QFilter("id", "in", entry.getValue()) })) {
                    bills.put(bill.getString("id"), bill);
                }
            }
            boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), appId,
                    entityNumber, VIEW_PERMISSION_ITEM);
            for (String businessKey : entry.getValue()) {
                infos.put(getUniqueKey(entityNumber, businessKey),
                        new CardBillInfo(bills.get(businessKey), hasPermission));
            }
        }
        return infos;
    }
}
