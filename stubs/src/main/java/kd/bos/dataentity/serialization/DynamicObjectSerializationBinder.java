// Stand-in for the host platform's binder of a data entity type for JSON serialization: the type
// and what to write.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    private final DynamicObjectType type;
    private boolean onlyDbProperty = true;
    private boolean serializeDefaultValue;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    /** Stand-in internals: the type bound. */
    public DynamicObjectType getType() {
        return type;
    }

    /** Whether only the stored properties are written; the map-backed objects hold only those. */
    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }

    /** Whether properties without a value are written too (as null). */
    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        this.serializeDefaultValue = serializeDefaultValue;
    }

    /** Stand-in internals: whether null values are written. */
    public boolean isSerializeDefaultValue() {
        return serializeDefaultValue;
    }
}
