// Stand-in for the platform's request context: the current user, organisation, tenant, account and client, set by the host from its settings.
package kd.bos.context;

import java.util.Properties;

public class RequestContext {

	private static RequestContext current;

	private final Properties settings;

	public RequestContext(Properties settings) {
		this.settings = settings;
	}

	public static RequestContext get() {
		return current;
	}

	public static void set(RequestContext context) {
		current = context;
	}

	public String getUserId() {
		return settings.getProperty("user.id");
	}

	public long getCurrUserId() {
		return Long.parseLong(getUserId());
	}

	public String getUserName() {
		return settings.getProperty("user.name");
	}

	public long getOrgId() {
		return Long.parseLong(settings.getProperty("org.id"));
	}

	public String getTenantId() {
		return settings.getProperty("tenant.id");
	}

	public String getAccountId() {
		return settings.getProperty("account.id");
	}

	public String getClient() {
		return settings.getProperty("client");
	}
}
