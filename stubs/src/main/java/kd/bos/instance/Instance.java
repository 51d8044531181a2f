// Stand-in for the host platform's instance information: this one process serves every application,
// so applications are not split over instances.
package kd.bos.instance;

public class Instance {

    private Instance() {
    }

    public static boolean isAppSplit() {
        return false;
    }
}
