package kd.bos.mservice.attachment;

/**
 * The attachment operations reported to the attachment manager; the code is what the operation log keeps.
 */
public enum AttachmentOpType {
    /**
     * The code, not the order of the constants, is what the log keeps; changing a code makes
     * stored rows read as another operation.
     */
    Upload("1"), Save("2"), Remove("3"), Download("4"), PreView("5"), Mark("6"), Rename("7");

    private final String code;

    AttachmentOpType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
