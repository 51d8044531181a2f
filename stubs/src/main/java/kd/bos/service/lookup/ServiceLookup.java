// Stand-in for the host platform's service lookup: every application is served by this one process,
// so an application's service app id is its own id.
package kd.bos.service.lookup;

public class ServiceLookup {

    private ServiceLookup() {
    }

    public static String getServiceAppId(String appId) {
        return appId;
    }
}
