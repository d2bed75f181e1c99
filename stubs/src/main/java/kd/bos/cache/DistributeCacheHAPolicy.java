// Stand-in for the platform's distributed-cache policy: its flags change nothing here.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

	public DistributeCacheHAPolicy(boolean ha, boolean replicate) {
	}
}
