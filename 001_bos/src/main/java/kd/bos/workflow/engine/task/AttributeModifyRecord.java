/*
 * Immutable triple set once in the constructor, with final fields and no setters; the Object
 * values themselves are held as given and may still be mutable.
 */
package kd.bos.workflow.engine.task;

/**
 * The old and new value of a changed attribute.
 */
public class AttributeModifyRecord {

    private final String attribute;
    private final Object oldValue;
    private final Object newValue;

    public AttributeModifyRecord(String attribute, Object oldValue, Object newValue) {
        this.attribute = attribute;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getAttribute() {
        return attribute;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
