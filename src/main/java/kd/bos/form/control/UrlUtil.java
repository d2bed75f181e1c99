package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Reads the query parameters of attachment and temp-file URLs, and keeps what a temp file's later
 * download is checked against.
 */
public class UrlUtil {

    /**
     * The value of the query parameter, as it stands in the URL; null when the URL has none.
     */
    public static String getParam(String url, String name) {
        // A URL with no '?' has no parameters, so null.
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return null;
        }
        // The first pair with the name wins; later ones are not looked at.
        for (String pair : url.substring(queryStart + 1).split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with no '=' or an empty name. The value is not decoded, and "y="
            // gives "" for y.
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    /**
     * For a temp-file URL, keeps the form and application that the file was uploaded for, for two
     * hours, under its temp-file id.
     */
    public static void cacheTempFilePermissionParam(String url, String formId, String appId) {
        String tempFileId = getParam(url, "id");
        // Only temp-file download URLs that carry an id are cached; any other URL is left alone.
        if (!url.contains("tempfile/download.do?configKey") || tempFileId == null) {
            return;
        }
        Map<String, Object> refEntity = new HashMap<>(2);
        refEntity.put("entityNum", formId);
        refEntity.put("appId", appId);
        // The key is "TempFileCheckId:" plus the id and lasts 7200 seconds, two hours; caching the
        // same id again replaces the entry.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true))
            .put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntity), 7200);
    }
}
