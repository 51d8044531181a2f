// Stand-in for the host platform's message system parameters: the task type is the value of the
// "msg_tasktype" custom parameter row ("bos_customparam"), if any.
package kd.bos.message.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class MessageSystemParamterUtils {

    private MessageSystemParamterUtils() {
    }

    public static String getTaskType() {
        List<DynamicObject> rows = DataStore.find("bos_customparam", new QFilter[] {new QFilter("key", "=", "msg_tasktype")});
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }
}
