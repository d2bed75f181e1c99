// Stand-in for the platform's file utility: the extensions that the preview service opens.
package kd.bos.fileservice.utils;

import java.util.Set;

public class FileUtil {

	private static final Set<String> PREVIEW_EXTS = Set.of("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "jpg",
			"jpeg", "png", "gif", "bmp");

	public static boolean isExtExist(String ext) {
		return ext != null && PREVIEW_EXTS.contains(ext.toLowerCase());
	}
}
