// Stand-in for the host platform's binder of a data entity type for JSON serialization: the type
// and what to write.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    private boolean serializeDefaultValue;

    /** A binder of the type; the map-backed objects carry their type, so it is not kept. */
    public DynamicObjectSerializationBinder(DynamicObjectType type) {
    }

    /** Whether only the stored properties are written; the map-backed objects hold only those. */
    public void setOnlyDbProperty(boolean onlyDbProperty) {
        // nothing to leave out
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
