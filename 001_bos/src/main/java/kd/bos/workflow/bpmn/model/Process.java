package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.domain.model.NodeForkJoinModel;

/**
 * A process of a model: its own settings, its elements by id, and the macros its nodes offer to
 * later expressions.
 */
public class Process extends BaseElement {

    protected String number;
    protected ILocaleString name;
    protected ILocaleString description;
    protected String processType;
    protected String businessId;
    protected Long orgUnitId;
    /**
     * Elements are keyed by id in insertion order, and getFlowElements and findFlowElementsOfType
     * return them in that order.
     */
    protected Map<String, FlowElement> flowElements = new LinkedHashMap<>();
    protected List<Macro> macros = new ArrayList<>();
    /**
     * This is a HashMap, so iterating forkJoinModels follows no fixed order.
     */
    protected Map<String, NodeForkJoinModel> forkJoinModels = new HashMap<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    /**
     * The kind of process, e.g. "AuditFlow" or "BizFlow".
     */
    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public Long getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(Long orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public void addFlowElement(FlowElement element) {
        // Adding a second element with the same id replaces the first but keeps its place in the
        // order. A null element throws on getId.
        flowElements.put(element.getId(), element);
    }

    public void removeFlowElement(String elementId) {
        // An unknown id or a null id leaves the map unchanged.
        flowElements.remove(elementId);
    }

    /**
     * The element with the id, or null.
     */
    public FlowElement getFlowElement(String id) {
        return flowElements.get(id);
    }

    /**
     * The elements in drawing order.
     */
    public List<FlowElement> getFlowElements() {
        // This returns a new list each call. Adding to it or removing from it does not change the
        // process.
        return new ArrayList<>(flowElements.values());
    }

    /**
     * The elements of the type or of its subtypes, in drawing order.
     */
    public <T extends FlowElement> List<T> findFlowElementsOfType(Class<T> type) {
        List<T> ret = new ArrayList<>();
        // This scans every element on each call, so it costs time in proportion to the number of
        // elements.
        for (FlowElement element : flowElements.values()) {
            if (type.isInstance(element)) {
                ret.add(type.cast(element));
            }
        }
        return ret;
    }

    /**
     * The fork and join position of every node inside a fork, by node id.
     */
    public Map<String, NodeForkJoinModel> getForkJoinModels() {
        // This is the live map, so callers change the process through it.
        return forkJoinModels;
    }

    /**
     * The id of the boundary event attached to the node, or null.
     */
    public String getBoundaryEventId(String nodeId) {
        // If several boundary events attach to the node, the first one in element order wins. A
        // null nodeId always gives null.
        for (FlowElement element : flowElements.values()) {
            if (element instanceof BoundaryEvent && nodeId != null
                    && nodeId.equals(((BoundaryEvent) element).getAttachedToRefId())) {
                return element.getId();
            }
        }
        return null;
    }

    public List<Macro> getMacros() {
        // This is the live list, changed in place by callers.
        return macros;
    }

    /**
     * Null means the flag was never set. Unboxing the getter's result to boolean then throws.
     */
    protected Boolean autoAuditWhenSamePerson;

    /**
     * Whether a task whose handler is the process's starter is approved at once.
     */
    public Boolean getAutoAuditWhenSamePerson() {
        return autoAuditWhenSamePerson;
    }

    public void setAutoAuditWhenSamePerson(Boolean autoAuditWhenSamePerson) {
        this.autoAuditWhenSamePerson = autoAuditWhenSamePerson;
    }

    /**
     * Whether the handler of a node chooses who handles the next one; read by
     * isSetNextAssigneeValue.
     */
    private Boolean isSetNextAssignee;

    public boolean isSetNextAssigneeValue() {
        // Null counts as false, so a process that never set the flag does not have handlers choose
        // the next assignee.
        return Boolean.TRUE.equals(isSetNextAssignee);
    }

    public void setIsSetNextAssignee(Boolean isSetNextAssignee) {
        this.isSetNextAssignee = isSetNextAssignee;
    }
}
