/*
 * Contract for reading and changing the attachments an IDataModel holds under an attachKey.
 * Attachments pass as lists of string-keyed maps. Reading, uploading and removing each come with
 * and without an entityId, and in a saved form and a temporary form keyed by pageId.
 * getCacheJsonString takes an attachment list and an existing JSON string and returns a string.
 * The methods with bodies are the defaults, which do nothing, return an empty string or return
 * false.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IAttachmentModel {
    List<Map<String, Object>> getData(IDataModel model, String attachKey);

    @Deprecated
    List<Map<String, Object>> getTempData(IDataModel model, String pageId, String attachKey);

    List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId);

    List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId,
        boolean enableTempAccess);

    /**
     * Ignores every argument, dragAtm included, and returns a new empty mutable list, so callers
     * get no data from this overload unless an implementation overrides it.
     */
    default List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId,
        boolean enableTempAccess, boolean dragAtm) {
        return new ArrayList<>();
    }

    List<Map<String, Object>> getTempData(IDataModel model, String pageId, String attachKey,
        String entityId);

    void upload(IDataModel model, String attachKey, List<Map<String, Object>> attachments);

    void upload(IDataModel model, String attachKey, List<Map<String, Object>> attachments,
        String entityId);

    void uploadTemp(IDataModel model, String pageId, String attachKey,
        List<Map<String, Object>> attachments);

    void uploadTemp(IDataModel model, String pageId, String attachKey,
        List<Map<String, Object>> attachments, String entityId);

    void remove(IDataModel model, Map<String, Object> attachment);

    void remove(IDataModel model, Map<String, Object> attachment, String entityId);

    void removeTemp(IDataModel model, String pageId, Map<String, Object> attachment);

    void removeTemp(IDataModel model, String pageId, Map<String, Object> attachment,
        String entityId);

    String getCacheJsonString(String attachKey, List<Map<String, Object>> attachments, String cacheJsonString);

    void mark(String uid, String description);

    default void mark(String uid, String description, String attPkId) {}

    default void rename(String uid, String name) {}

    default void rename(String uid, String name, String attPkId) {}

    String getTempFilePreviewUrl(String path);

    default String checkSpeSymbol(String fileName) {
        return "";
    }

    /**
     * Answers false for every attachment map until an implementation overrides it.
     */
    default boolean ablePreView(Map attMap) {
        return false;
    }
}
