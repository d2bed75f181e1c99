// Stand-in for the platform's distributed cache: an in-memory map whose entries expire after their timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

	private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

	public void put(String key, String value, int timeoutSeconds) {
		entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
	}

	public Object get(String key) {
		Object[] entry = entries.get(key);
		if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
			entries.remove(key);
			return null;
		}
		return entry[0];
	}
}
