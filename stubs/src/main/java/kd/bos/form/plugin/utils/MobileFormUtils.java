// Stand-in for the host platform's mobile form utilities: an entity's mobile bill summaries are
// the "bos_billsummary" rows of the entity ("entitynumber"), number to name, in store order.
package kd.bos.form.plugin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class MobileFormUtils {

    private MobileFormUtils() {
    }

    public static Map<String, String> getBillSummarys(String entityNumber) {
        Map<String, String> ret = new LinkedHashMap<>();
        for (DynamicObject row : DataStore.find("bos_billsummary",
                new QFilter[] {new QFilter("entitynumber", "=", entityNumber)})) {
            ret.put(row.getString("number"), row.getString("name"));
        }
        return ret;
    }
}
