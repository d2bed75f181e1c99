/*
 * Carries one attachment between the form controls and the attachment manager as plain mutable
 * fields: its owner (entity, bill, entry, field), the file (name, extension, size, URLs, mark) and
 * the client display switches. The shown helpers fill it differently. The op-log builder sets
 * keys, bill identity, a URL-derived file name, times, user and client. The picture mapping
 * builder sets bill identity, keys, field type, path and writeMapping.
 */
package kd.bos.mservice.attachment;

import java.util.Date;

/**
 * One attachment as the attachment manager sees it: where it belongs, the file, and how the client may show it.
 */
public class AttachmentInfo {
    private AttachmentType attSourceType;
    /**
     * BillFileMappingWriter files the Image and PictureEdit types under "image", and every other
     * type, null included, under "attach".
     */
    private FieldType fieldType;
    /**
     * Both shown builders set fieldKey and attKey to the same control key.
     */
    private String fieldKey;
    private String attKey;
    private String appId;
    private String entityNum;
    /**
     * Held as text; the shown builders store "" when the bill has no primary key.
     */
    private String billPkId;
    private String billEntryPkId;
    private String billno;
    /**
     * Boxed, so it can be null; the manager writes it as is to the log's ATTPKID.
     */
    private Long attPkId;
    private String ext;
    private String fileName;
    /**
     * A primitive, so it reads 0 when never set.
     */
    private long fileSize;
    /**
     * For pictures this holds the stored file path, which the mapping writer keeps as fpath; the
     * op-log builder takes the file name from its last segment.
     */
    private String downloadUrl;
    private String previewUrl;
    private String mark;
    private Date createTime;
    private Date modifyTime;
    /**
     * Kept as text; the op-log builder fills it from the request context's user id.
     */
    private String createUserId;
    /**
     * Holds "mobile" or "web" as chosen by the op-log builder, and the manager logs it as
     * CLIENTTYPE.
     */
    private String client;
    private boolean writeMapping;
    /**
     * The display switches start as true, so an attachment is shown, enabled and offers preview,
     * download, rename and delete unless changed.
     */
    private boolean visible = true;
    private boolean enable = true;
    private boolean visiablePreview = true;
    private boolean visiableDownload = true;
    private boolean visiableRename = true;
    private boolean visiableDelete = true;
    private Object hiddenBtn;

    public void setAttSourceType(AttachmentType attSourceType) {
        this.attSourceType = attSourceType;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public void setBillEntryPkId(String billEntryPkId) {
        this.billEntryPkId = billEntryPkId;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getAttPkId() {
        return attPkId;
    }

    public void setAttPkId(Long attPkId) {
        this.attPkId = attPkId;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setWriteMapping(boolean writeMapping) {
        this.writeMapping = writeMapping;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isVisiablePreview() {
        return visiablePreview;
    }

    public boolean isVisiableDownload() {
        return visiableDownload;
    }

    public boolean isVisiableRename() {
        return visiableRename;
    }

    public boolean isVisiableDelete() {
        return visiableDelete;
    }

    public Object getHiddenBtn() {
        return hiddenBtn;
    }
}
