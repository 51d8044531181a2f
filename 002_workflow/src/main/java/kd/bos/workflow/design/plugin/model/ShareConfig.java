package kd.bos.workflow.design.plugin.model;

import java.util.List;

/**
 * A property of a node that can be shared with the nodes of other processes in batch: where it
 * sits in the node's properties (group, property), how it is shown (display group and its name,
 * property name), whether it is shared only with processes of the same bill entity, and the kinds
 * of node that have it.
 */
public class ShareConfig {

    /**
     * group and property locate the value among the node's properties. displayGroup, groupName and
     * propertyName only describe how it is shown.
     */
    private String group;
    private String property;
    private String propertyName;
    private String displayGroup;
    private String groupName;
    /**
     * When true, the value is offered only to processes of the same bill entity. It is false until
     * set.
     */
    private boolean sameEntity;
    /**
     * Null until set. The list is kept as passed, without copying.
     */
    private List<String> stencilTypes;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getDisplayGroup() {
        return displayGroup;
    }

    public void setDisplayGroup(String displayGroup) {
        this.displayGroup = displayGroup;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isSameEntity() {
        return sameEntity;
    }

    public void setSameEntity(boolean sameEntity) {
        this.sameEntity = sameEntity;
    }

    public List<String> getStencilTypes() {
        return stencilTypes;
    }

    public void setStencilTypes(List<String> stencilTypes) {
        this.stencilTypes = stencilTypes;
    }
}
