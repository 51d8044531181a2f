package kd.bos.workflow;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part of the screen tests: rows in the store.
 */
public final class Rows {

    private Rows() {
    }

    /** Stores a row of the entity with the properties given as name, value pairs. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments come in pairs. An odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** A time some minutes after a fixed start, so rows sort by it. */
    public static Date minute(int minutes) {
        // The multiplication is done in long, so large minute counts do not overflow int.
        // minute(2) is 120,000 ms after the start.
        return new Date(1_700_000_000_000L + minutes * 60_000L);
    }
}
