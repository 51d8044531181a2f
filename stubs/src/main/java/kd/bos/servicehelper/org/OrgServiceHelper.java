// Stand-in for the host platform's organization service: answers from the "bos_org" rows of the
// in-memory store.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class OrgServiceHelper {

    private OrgServiceHelper() {
    }

    /** The org's properties, with its name as text; null for an org that is not stored. */
    public static Map<String, Object> getOrgLongProperty(String orgFun, Long orgId) {
        DynamicObject org = DataStore.get("bos_org", orgId);
        if (org == null) {
            return null;
        }
        Map<String, Object> ret = new HashMap<>();
        for (String name : org.getPropertyNames()) {
            ret.put(name, org.get(name));
        }
        ret.put("name", org.getString("name"));
        return ret;
    }
}
