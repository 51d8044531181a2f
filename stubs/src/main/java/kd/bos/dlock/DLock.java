// Stand-in for the host platform's distributed lock: in-process locks by key. A key is held by one
// lock object at a time (not re-entrant, even for the same thread); closing the lock releases it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new HashMap<>();

    private final String key;
    private final String desc;

    private DLock(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, desc);
    }

    /** The platform's fast mode has no meaning in process. */
    public DLock fastMode() {
        return this;
    }

    /** The holder of the key, or null when nobody holds it. */
    public static DLockInfo getLockInfo(String key) {
        synchronized (HOLDERS) {
            DLock holder = HOLDERS.get(key);
            return holder == null ? null : new DLockInfo(key, holder.desc);
        }
    }

    public boolean tryLock() {
        synchronized (HOLDERS) {
            DLock holder = HOLDERS.get(key);
            if (holder == null || holder == this) {
                HOLDERS.put(key, this);
                return true;
            }
            return false;
        }
    }

    /** Waits up to the given milliseconds for the key. */
    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HOLDERS) {
            while (!tryLock()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public void lock() {
        synchronized (HOLDERS) {
            while (!tryLock()) {
                try {
                    HOLDERS.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public void unlock() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(key) == this) {
                HOLDERS.remove(key);
                HOLDERS.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
