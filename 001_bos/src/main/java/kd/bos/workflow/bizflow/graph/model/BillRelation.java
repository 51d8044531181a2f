package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * A bill of the bill relation graph and the bills it relates to: its targets (made from it) and,
 * once the graph is drawn, its sources, its card element and the flows to and from it. A node
 * without a bill is virtual: it only holds the layout together. One bill can appear as several
 * nodes; they share its unique key (entity number and business key).
 */
public class BillRelation {

    protected String entityNumber;
    protected String businessKey;
    /**
     * All nodes of one bill share this key; a stacked node takes its card's element id instead, so
     * it never matches a bill.
     */
    protected String uniqueKey;
    protected String entityName;
    protected String billNo;
    protected String status;
    protected Long activityInstId;
    protected boolean hasCustomRelation;
    protected boolean virtual;
    protected boolean root;
    protected boolean shadow;
    protected List<BillRelation> targets = new ArrayList<>();
    protected List<BillRelation> sources = new ArrayList<>();
    protected FlowElement self;
    protected List<SequenceFlow> srcFlows = new ArrayList<>();
    protected List<SequenceFlow> tgtFlows = new ArrayList<>();
    protected int x;
    protected int y;
    protected BillCardData cardData;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    /**
     * The unique key of the bill of the entity with the business key.
     */
    public void setUniqueKey(String entityNumber, String businessKey) {
        // A null entity number or business key becomes the text "null" in the key.
        this.uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * "complete" once the bill's flow from its source is done.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The workflow step the bill took part in, or null.
     */
    public Long getActivityInstId() {
        return activityInstId;
    }

    public void setActivityInstId(Long activityInstId) {
        this.activityInstId = activityInstId;
    }

    public boolean isHasCustomRelation() {
        return hasCustomRelation;
    }

    public void setHasCustomRelation(boolean hasCustomRelation) {
        this.hasCustomRelation = hasCustomRelation;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    /**
     * Whether the node repeats a bill drawn elsewhere in the graph.
     */
    public boolean isShadow() {
        return shadow;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public List<BillRelation> getTargets() {
        return targets;
    }

    public void setTargets(List<BillRelation> targets) {
        this.targets = targets;
    }

    public List<BillRelation> getSources() {
        return sources;
    }

    public void setSources(List<BillRelation> sources) {
        this.sources = sources;
    }

    public FlowElement getSelf() {
        return self;
    }

    /**
     * The element the bill is drawn as: that of the graph's first node of the bill.
     */
    public FlowElement getSelf(Map<String, BillRelation> relMap) {
        BillRelation first = relMap.get(uniqueKey);
        // relMap maps each unique key to the bill's first node. This node's own element is used
        // when it is that node, when the key is missing, or when the first node has no element
        // yet.
        return first != null && first != this && first.getSelf() != null ? first.getSelf() : self;
    }

    public void setSelf(FlowElement self) {
        this.self = self;
    }

    /**
     * The id of the element the bill is drawn as.
     */
    public String getResourceId(Map<String, BillRelation> relMap) {
        FlowElement element = getSelf(relMap);
        // Null when neither node has an element yet, e.g. before the graph is drawn.
        return element == null ? null : element.getId();
    }

    /**
     * The flows coming into the node.
     */
    public List<SequenceFlow> getSrcFlows() {
        return srcFlows;
    }

    /**
     * The flows going out of the node.
     */
    public List<SequenceFlow> getTgtFlows() {
        return tgtFlows;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * What the bill's card shows, made on first use.
     */
    public BillCardData getCardData() {
        if (cardData == null) {
            // Made on first call and kept, so every caller fills the same object; never null.
            cardData = new BillCardData();
        }
        return cardData;
    }

    /**
     * Another node of the same bill, with the same targets.
     */
    public BillRelation copy() {
        // The copy starts with no sources, element, flows, position or card data, and is neither
        // root nor shadow; id and activity type are not carried either.
        BillRelation copy = new BillRelation();
        copy.entityNumber = entityNumber;
        copy.businessKey = businessKey;
        copy.uniqueKey = uniqueKey;
        copy.entityName = entityName;
        copy.billNo = billNo;
        copy.status = status;
        copy.activityInstId = activityInstId;
        copy.hasCustomRelation = hasCustomRelation;
        copy.virtual = virtual;
        // A new list holding the same target nodes: changing one node's list leaves the other's
        // alone, but the targets themselves are shared.
        copy.targets = new ArrayList<>(targets);
        return copy;
    }

    protected Long id;

    /**
     * The id of the relation record the bill was read from.
     */
    public void setId(Long id) {
        this.id = id;
    }

    protected String activityType;

    /**
     * The kind of node the bill's record is at, e.g. "UserTask".
     */
    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }
}
