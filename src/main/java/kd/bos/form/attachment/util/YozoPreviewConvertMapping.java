/*
 * Finds the preview convert code for a file extension. A lazily created singleton fills a map from
 * each YozoPreviewConvertEnum code to a predicate that checks the extension against that
 * constant's comma-separated list. getConvertType returns the first code whose predicate matches,
 * and the document code when none does.
 */
package kd.bos.form.attachment.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class YozoPreviewConvertMapping {

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile YozoPreviewConvertMapping mapping;
	/**
	 * Filled by the private constructor, which getInstance runs at most once.
	 */
	private static Map<Integer, Function<String, Boolean>> functionMap;

	private YozoPreviewConvertMapping() {
		functionMap = new HashMap<>();
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_DOC_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_DOC_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_ZIP_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_ZIP_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_PIC_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_PIC_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_PDF_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_PDF_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_EPUB_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_EPUB_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_DAE_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_DAE_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_INDD_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_INDD_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_PSD_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_PSD_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_AI_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_AI_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_CDR_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_CDR_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_VIDEO_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_VIDEO_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_AUDIO_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_AUDIO_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_CAD_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_CAD_CONVERT.getType(), fileExt));
		functionMap.put(YozoPreviewConvertEnum.YOZO_PREVIEW_3D_CONVERT.getCode(), (fileExt) -> checkConvertType(YozoPreviewConvertEnum.YOZO_PREVIEW_3D_CONVERT.getType(), fileExt));
	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * building the map.
	 */
	public static YozoPreviewConvertMapping getInstance() {
		if (mapping == null) {
			synchronized (YozoPreviewConvertMapping.class) {
				if (mapping == null) {
					mapping = new YozoPreviewConvertMapping();
				}
			}
		}
		return mapping;
	}

	/**
	 * Matching ignores case and needs the extension without its dot, e.g. "PDF" gives 20 while
	 * ".pdf" or null match nothing and give 0. The HashMap is iterated in no defined order, so an
	 * extension listed under two codes, as "dae" is under 98 and 990, gets whichever entry comes
	 * first.
	 */
	public int getConvertType(String fileExt) {
		for (Map.Entry<Integer, Function<String, Boolean>> entry : functionMap.entrySet()) {
			if (entry.getValue().apply(fileExt)) {
				return entry.getKey();
			}
		}
		return YozoPreviewConvertEnum.YOZO_PREVIEW_DOC_CONVERT.getCode();
	}

	private Boolean checkConvertType(String convertType, String fileExt) {
		// The list is split again on every call; entries are compared exactly, with no trimming.
		String[] convertArray = convertType.split(",");
		for (String type : convertArray) {
			if (type.equalsIgnoreCase(fileExt)) {
				return true;
			}
		}
		return false;
	}
}
