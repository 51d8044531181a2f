package kd.bos.workflow.bpmn.model;

import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * One decision an approver can take (approve, reject, ...), by its number.
 */
public class DecisionOption {

    protected String number;
    /**
     * Defaults to false. Nothing here limits a node to one default option.
     */
    protected boolean defaultDecision;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isDefaultDecision() {
        return defaultDecision;
    }

    public void setDefaultDecision(boolean defaultDecision) {
        this.defaultDecision = defaultDecision;
    }

    protected String auditType;

    /**
     * What the decision does: "approve", "reject", ...
     */
    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    /**
     * Separate from number; nothing here ties the two together.
     */
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected String decisionScene;

    /**
     * What the decision is for beyond its type, e.g. "rejectToPreAuditNode" for a rejection back
     * to the approval node before.
     */
    public String getDecisionScene() {
        return decisionScene;
    }

    public void setDecisionScene(String decisionScene) {
        this.decisionScene = decisionScene;
    }

    protected List<SelectNodesModel> rejectOptions;

    /**
     * The nodes a rejection may send the process back to.
     */
    public List<SelectNodesModel> getRejectOptions() {
        return rejectOptions;
    }

    public void setRejectOptions(List<SelectNodesModel> rejectOptions) {
        this.rejectOptions = rejectOptions;
    }

    /**
     * The value of the decision's property of the name (e.g. "defaultDecision"), or null when it
     * has none.
     */
    public Object getPropertyValue(String name) {
        try {
            // PropertyUtils goes through the bean accessors, so the name is a property name:
            // "defaultDecision" reads isDefaultDecision() and "number" reads getNumber(). A null
            // name throws IllegalArgumentException, which is not caught.
            return PropertyUtils.getProperty(this, name);
        } catch (ReflectiveOperationException e) {
            // An unknown name (NoSuchMethodException) also lands here. Callers cannot tell it from
            // a property whose value is null.
            return null;
        }
    }
}
