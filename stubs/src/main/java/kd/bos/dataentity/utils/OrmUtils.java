// Stand-in for the host platform's ORM utilities: the entity type of a plain entity class is named
// after the class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getName());
    }
}
