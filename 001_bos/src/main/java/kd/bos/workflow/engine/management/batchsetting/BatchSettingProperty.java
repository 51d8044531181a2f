package kd.bos.workflow.engine.management.batchsetting;

import java.util.HashSet;
import java.util.Set;

/**
 * A property to set in batch: its group and name in the node settings, the value, and the kinds of
 * node (stencils) it applies to.
 */
public class BatchSettingProperty {

    private String group;
    private String property;
    private Object value;
    private Set<String> stencilTypes = new HashSet<>();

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

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Set<String> getStencilTypes() {
        return stencilTypes;
    }

    public void setStencilTypes(Set<String> stencilTypes) {
        this.stencilTypes = stencilTypes;
    }
}
