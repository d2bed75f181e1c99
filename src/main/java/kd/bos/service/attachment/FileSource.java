package kd.bos.service.attachment;

/**
 * Where a stored file came from; its code is kept with the attachment record.
 */
public enum FileSource {
    /**
     * The codes are what gets stored, so keep each one when renaming or reordering constants;
     * registered rows read back as "0".
     */
    Unknown("0"), ATTACHMENT_PANEL("1"), ATTACHMENT_FIELD("2");

    private final String code;

    FileSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
