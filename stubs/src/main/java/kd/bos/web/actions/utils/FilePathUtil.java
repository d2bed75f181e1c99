// Stand-in for the platform's file path utility, a host service: the file path of a download URL (its path parameter, decoded); a path that climbs out of the file root is refused.
package kd.bos.web.actions.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class FilePathUtil {

	public static String dealPath(String url, String type) {
		String path = url;
		int param = url.indexOf("path=");
		if (param >= 0) {
			path = url.substring(param + 5).replaceFirst("&.*$", "");
		}
		path = URLDecoder.decode(path, StandardCharsets.UTF_8);
		if (path.contains("..")) {
			throw new KDException(new ErrorCode("filePathError", "%s"), "illegal " + type + " path: " + path);
		}
		return path;
	}
}
