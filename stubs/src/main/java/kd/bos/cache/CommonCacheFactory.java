// Stand-in for the platform's cache factory: the distributed caches by region, and the temp-file cache, all in memory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.MemoryTempFileCache;

public class CommonCacheFactory {

	private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

	private final TempFileCache tempFileCache = new MemoryTempFileCache();

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return caches.computeIfAbsent(region, key -> new DistributeSessionlessCache());
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
