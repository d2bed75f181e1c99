// Stand-in for the platform's cache key utility: the current account.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

	public static String getAcctId() {
		return RequestContext.get().getAccountId();
	}
}
