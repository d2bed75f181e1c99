// Stand-in for the platform's cache access: one in-memory cache factory.
package kd.bos.cache;

public class CacheFactory {

	private static final CommonCacheFactory FACTORY = new CommonCacheFactory();

	public static CommonCacheFactory getCommonCacheFactory() {
		return FACTORY;
	}
}
