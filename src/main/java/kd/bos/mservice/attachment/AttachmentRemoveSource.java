package kd.bos.mservice.attachment;

/**
 * Where a removed attachment-field value sits: on the bill header, an entry row or a sub-entry row.
 */
public enum AttachmentRemoveSource {
    /**
     * Kept as separate constants so a caller can tell which level of the bill held the removed
     * value.
     */
    HEAD, ENTRY, SUB_ENTRY
}
