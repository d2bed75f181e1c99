// Stand-in for the platform's session encryption: adds the current session, encoded, to a URL as parameter kdedcba.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {

	public static String encryptSession(String url) {
		RequestContext context = RequestContext.get();
		String session = Base64.getUrlEncoder().encodeToString((context.getTenantId() + ":" + context.getUserId()).getBytes(StandardCharsets.UTF_8));
		return url + (url.contains("?") ? "&" : "?") + "kdedcba=" + session;
	}
}
