// Stand-in for the host platform's distributed cache: in-process values, hashes and sets by key,
// each key expiring after the seconds it was last put with (never when none is given). Counters are
// kept as text, as the platform's cache keeps them.
package kd.bos.cache;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();

    private Object live(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            values.remove(key);
            expiries.remove(key);
        }
        return values.get(key);
    }

    private void expire(String key, int timeoutSeconds) {
        expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    /** The text under the key; null when there is none (a hash or a set is read by its own methods). */
    public synchronized Object get(String key) {
        Object v = live(key);
        return v instanceof String ? v : null;
    }

    public synchronized void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
        expire(key, timeoutSeconds);
    }

    public synchronized void put(String key, Map<String, String> value, int timeoutSeconds) {
        values.put(key, new HashMap<>(value));
        expire(key, timeoutSeconds);
    }

    /** The hash under the key; empty when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, String> getAll(String key) {
        Object v = live(key);
        return v instanceof Map ? new HashMap<>((Map<String, String>) v) : new HashMap<>();
    }

    public synchronized void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    @SuppressWarnings("unchecked")
    private Set<String> set(String key) {
        Object v = live(key);
        if (!(v instanceof Set)) {
            v = new LinkedHashSet<String>();
            values.put(key, v);
        }
        return (Set<String>) v;
    }

    /** Adds the values to the set under the key; returns how many were new. */
    public synchronized int addToSet(String key, String[] members) {
        int added = 0;
        Set<String> set = set(key);
        for (String m : members) {
            if (set.add(m)) {
                added++;
            }
        }
        return added;
    }

    public synchronized int addToSet(String key, String[] members, int timeoutSeconds) {
        int added = addToSet(key, members);
        expire(key, timeoutSeconds);
        return added;
    }

    public synchronized String[] getSetValues(String key) {
        Object v = live(key);
        return v instanceof Set ? ((Set<?>) v).toArray(new String[0]) : new String[0];
    }

    public synchronized void removeSetValues(String key, String[] members) {
        Object v = live(key);
        if (v instanceof Set) {
            for (String m : members) {
                ((Set<?>) v).remove(m);
            }
        }
    }

    public synchronized long inc(String key) {
        return incrBy(key, 1);
    }

    public synchronized long incrBy(String key, int amount) {
        Object v = live(key);
        long next = (v == null ? 0L : Long.parseLong(String.valueOf(v))) + amount;
        values.put(key, String.valueOf(next));
        return next;
    }
}
