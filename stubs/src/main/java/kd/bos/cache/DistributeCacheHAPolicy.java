// Stand-in for the host platform's high-availability policy of a distributed cache; the in-process
// cache has a single copy, so the policy has nothing to set.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
