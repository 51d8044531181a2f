// Stand-in for the host platform's portal service. There is no portal here: nobody has chosen the
// new portal.
package kd.bos.servicehelper.portal;

public class NewPortalServiceHelper {

    private NewPortalServiceHelper() {
    }

    public static boolean isPersonalSettingNewPortal() {
        return false;
    }
}
