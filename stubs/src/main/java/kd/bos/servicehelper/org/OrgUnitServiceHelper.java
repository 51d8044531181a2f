// Stand-in for the host platform's organization unit service: answers from the administrative
// structure, the "bos_adminorg_structure" rows (org, level, longnumber) of the in-memory store. An
// org's long number is its ancestors' ids and its own joined by "!", so its subordinates are the
// rows whose long number extends it.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /**
     * The ids of all orgs below the given ones in the view of the org function (only the
     * administrative structure, "01", is kept), with the given ones when includeSelf is set.
     */
    public static List<Long> getAllSubordinateOrgs(String orgFunc, List<Long> orgIds, boolean includeSelf) {
        List<Long> ret = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return ret;
        }
        List<DynamicObject> rows = DataStore.find("bos_adminorg_structure", null);
        for (Long orgId : orgIds) {
            for (DynamicObject row : rows) {
                if (row.getLong("org") != orgId) {
                    continue;
                }
                String prefix = row.getString("longnumber") + "!";
                for (DynamicObject other : rows) {
                    Long id = other.getLong("org");
                    String longNumber = other.getString("longnumber");
                    if (longNumber != null && longNumber.startsWith(prefix) && !ret.contains(id)) {
                        ret.add(id);
                    }
                }
            }
            if (includeSelf && !ret.contains(orgId)) {
                ret.add(orgId);
            }
        }
        return ret;
    }
}
