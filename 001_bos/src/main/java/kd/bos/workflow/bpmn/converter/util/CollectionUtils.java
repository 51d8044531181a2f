/*
 * Null-tolerant emptiness check: isEmpty gives true for a null collection as well as for one with
 * no elements.
 */
package kd.bos.workflow.bpmn.converter.util;

import java.util.Collection;

/**
 * Helpers of collections.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
