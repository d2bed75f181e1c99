// Stand-in for the platform's attachment permission service, a host service: the current user is let through every check.
package kd.bos.web.actions.utils;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class FilePremissionUtil {

	public static void allPermissionQuery(IPageCache cache, String ctlKey, long userId, String entityNum, IClientViewProxy proxy, IFormView view) {
	}

	public static boolean hasAttachmentOpPermission(String appId, String entityNum, Object billPkId, String permItemId, IFormView view,
			boolean showTip) {
		return true;
	}

	public static boolean hasAttachmentOpPermission(String appId, String entityNum, Object billPkId, String permItemId, IFormView view,
			boolean showTip, String ctlKey, IClientViewProxy proxy) {
		return true;
	}

	public static boolean hasAttachmentOpPermission(String entityNum, String permItemId, IFormView view, boolean showTip, String ctlKey,
			IClientViewProxy proxy) {
		return true;
	}
}
