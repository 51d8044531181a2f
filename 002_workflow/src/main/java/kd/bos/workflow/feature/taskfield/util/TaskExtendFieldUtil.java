package kd.bos.workflow.feature.taskfield.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The fields of the task entities that hold business fields of the bills: the task entity's own
 * ones are named "bizfield...", those an extension adds "extbizfield...".
 */
public class TaskExtendFieldUtil {

    /**
     * "extbizfield" does not start with "bizfield", so no name passes both checks.
     */
    private static final String BUSINESS_MAPPING_FIELD_PREFIX = "bizfield";
    private static final String BUSINESS_MAPPING_EXT_FIELD_PREFIX = "extbizfield";

    private TaskExtendFieldUtil() {
    }

    /**
     * Whether the task entity's own field holds a business field.
     */
    public static boolean isBusinessMappingField(IDataEntityProperty property) {
        // A field with a null name is not a business field. "bizfield1" passes, "extbizfield1"
        // does not.
        return property.getName() != null && property.getName().startsWith(BUSINESS_MAPPING_FIELD_PREFIX);
    }

    /**
     * Whether the field, added by an extension of the task entity, holds a business field.
     */
    public static boolean isBusinessMappingExtField(IDataEntityProperty property) {
        // A field with a null name is not a business field. "extbizfield1" passes, "bizfield1"
        // does not.
        return property.getName() != null && property.getName().startsWith(BUSINESS_MAPPING_EXT_FIELD_PREFIX);
    }
}
