/*
 * Plain mutable holder: every field is private and each setter stores exactly what it is given,
 * with no checks or defaults, for the matching getter to return.
 */
package kd.bos.servicehelper;

/**
 * One stored file to bind to a bill's attachment panel or field.
 */
public class AttDto {
    private String attKey;
    /**
     * Stays null unless set; like the other fields it has no default.
     */
    private String entryPkId;
    private String path;
    /**
     * Boxed Long, so an unset size reads back null rather than 0, and unboxing it into a long
     * would then throw NullPointerException.
     */
    private Long size;
    private String fileName;
    private String extName;
    private String description;
    /**
     * Both timestamps are kept as text rather than Date, so their format is whatever the caller
     * wrote.
     */
    private String createTime;
    private String lastModified;
    /**
     * Creator id is held as a String, the same type AttachmentDto uses.
     */
    private String createUserId;

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public String getEntryPkId() {
        return entryPkId;
    }

    public void setEntryPkId(String entryPkId) {
        this.entryPkId = entryPkId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getExtName() {
        return extName;
    }

    public void setExtName(String extName) {
        this.extName = extName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }
}
