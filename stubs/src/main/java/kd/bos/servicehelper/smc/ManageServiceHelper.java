// Stand-in for the host platform's application management service: the disabled applications are
// the "bos_devportal_bizapp" rows whose "enable" is off.
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ManageServiceHelper {

    private ManageServiceHelper() {
    }

    public static Set<String> getDisabledAppIds() {
        Set<String> ids = new HashSet<>();
        for (DynamicObject app : DataStore.find("bos_devportal_bizapp", new QFilter[] {new QFilter("enable", "=", "0")})) {
            ids.add(String.valueOf(app.getPkValue()));
        }
        return ids;
    }
}
