// Stand-in for the platform's file names: an attachment's path in the file service, from its parts.
package kd.bos.util;

import java.util.StringJoiner;

public class FileNameUtils {

	private static String path(Object... parts) {
		StringJoiner path = new StringJoiner("/", "/", "");
		for (Object part : parts) {
			path.add(String.valueOf(part));
		}
		return path.toString();
	}

	public static String getAttachmentFileName(String tenantId, String accountId, Object attPk, String name) {
		return path(tenantId, accountId, "attachmentfield", attPk, name);
	}

	public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, String pkId, String name) {
		return path(tenantId, accountId, appId, formId, pkId, name);
	}
}
