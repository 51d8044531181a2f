// Stand-in for the host platform's licence service. There is no licence server here: every check
// answers "no licence".
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false);
    }
}
