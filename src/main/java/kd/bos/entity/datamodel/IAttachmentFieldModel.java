/*
 * Contract for an attachment field's model: saving a list of attachment maps for a data model,
 * page and form; deleting by form and table; marking, renaming and drag ordering; and preview
 * checks. Implementers must supply the abstract methods. Until overridden, the default methods do
 * nothing, return an empty string or return false.
 */
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IAttachmentFieldModel {
    List<DynamicObject> saveAttachments(IDataModel dataModel, String pageId, String formId,
        List<Map<String, Object>> attachments);

    void deleteAttachments(String formId, String tableName, Map<String, Object> attMap);

    void mark(String uid, LocaleString description);

    default void mark(String uid, LocaleString description, String attPkId) {}

    default void rename(String uid, String name) {}

    default void rename(String uid, String name, String attPkId) {}

    default void setDragSeq(Integer dragSeq, String attPkId) {}

    boolean ablePreView(String type);

    String getTempFilePreviewUrl(String path);

    default String checkSpeSymbol(String fileName) {
        return "";
    }

    default boolean ablePreView(Map attMap) {
        return false;
    }
}
