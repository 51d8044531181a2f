// Stand-in for the host platform's save operation service: the bills are saved to the in-memory
// store (the stand-in runs no operation plugins or validations).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            DataStore.save(obj);
        }
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
