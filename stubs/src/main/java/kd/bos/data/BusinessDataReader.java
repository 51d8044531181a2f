// Stand-in for the host platform's business data reader: filling references means replacing each
// referenced entity of the objects with its stored state.
package kd.bos.data;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;

public class BusinessDataReader {

    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] objs, IDataEntityType type) {
        for (Object obj : objs) {
            if (!(obj instanceof DynamicObject)) {
                continue;
            }
            DynamicObject dyn = (DynamicObject) obj;
            for (String name : new ArrayList<>(dyn.getPropertyNames())) {
                Object value = dyn.get(name);
                if (value instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) value;
                    DynamicObject stored = DataStore.get(ref.getDataEntityType().getName(), ref.getPkValue());
                    if (stored != null) {
                        dyn.set(name, stored);
                    }
                }
            }
        }
    }
}
