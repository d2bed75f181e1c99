// Stand-in for the platform's organisation service, a host service: the root organisation of the settings (org.root).
package kd.bos.servicehelper.org;

import kd.bos.stub.Settings;

public class OrgUnitServiceHelper {

	public static long getRootOrgId() {
		return Long.parseLong(Settings.get("org.root"));
	}
}
