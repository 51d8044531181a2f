// Stand-in for the host platform's system parameter service: custom parameters are the
// "bos_customparam" rows of the in-memory store (group, key, value).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> ret = new HashMap<>();
        QFilter[] filters = {new QFilter("group", "=", param.getGroupNumber()),
            new QFilter("key", "in", param.getSearchKeySet())};
        for (DynamicObject row : DataStore.find("bos_customparam", filters)) {
            ret.put(row.getString("key"), row.getString("value"));
        }
        return ret;
    }
}
