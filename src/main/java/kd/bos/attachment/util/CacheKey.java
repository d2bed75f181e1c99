/*
 * Bundles five values that together locate one cached field value: parent row and row positions,
 * field key, page id and a tag. All are set once in the constructor and cannot change.
 */
package kd.bos.attachment.util;

/**
 * A view-state key for one field of one row of one page.
 */
public class CacheKey {
    private final int parentRowIndex;
    private final int rowIndex;
    private final String fieldKey;
    private final String pageId;
    private final String tag;

    /**
     * No equals or hashCode is defined, so two keys with equal values are distinct objects.
     */
    public CacheKey(int parentRowIndex, int rowIndex, String fieldKey, String pageId, String tag) {
        this.parentRowIndex = parentRowIndex;
        this.rowIndex = rowIndex;
        this.fieldKey = fieldKey;
        this.pageId = pageId;
        this.tag = tag;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getPageId() {
        return pageId;
    }

    public String getTag() {
        return tag;
    }
}
