package kd.bos.workflow.design.plugin.model;

import kd.bos.form.IFormView;

/**
 * A change of a cell's property that the designer is to show: the view it came from, the cell, the
 * group of the change, the property and its new value.
 */
public class Directive {

    private final IFormView currentView;
    private final String itemId;
    /**
     * setProperty passes the first step of the setting's path here and the full path as property.
     * A name change passes "label" with property "name".
     */
    private final String group;
    private final String property;
    private final Object value;

    public Directive(IFormView currentView, String itemId, String group, String property, Object value) {
        this.currentView = currentView;
        this.itemId = itemId;
        this.group = group;
        this.property = property;
        this.value = value;
    }

    public IFormView getCurrentView() {
        return currentView;
    }

    public String getItemId() {
        return itemId;
    }

    public String getGroup() {
        return group;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
