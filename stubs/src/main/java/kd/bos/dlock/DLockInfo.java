// Stand-in for the host platform's distributed lock information: who holds a key, and why.
package kd.bos.dlock;

public class DLockInfo {

    private final String key;
    private final String desc;

    public DLockInfo(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
