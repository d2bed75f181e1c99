/*
 * Mutable holder for one stored attachment's key, kind, owning bill, file name, size, creation
 * data and resource path; setters store values unchanged and getters return them.
 */
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.mservice.attachment.AttachmentType;

/**
 * One stored attachment as the helpers describe it by its key.
 */
public class AttachmentDto {
    /**
     * Typed Object, so the key's runtime type is left to the caller who sets it.
     */
    private Object attPk;
    private AttachmentType attachmentType;
    private String entityNum;
    /**
     * Bill key as text, as ImageOperateService also passes it to AttachmentInfo.
     */
    private String billPkId;
    private String filename;
    /**
     * Primitive int: it defaults to 0 and tops out at 2,147,483,647 bytes, whereas AttDto carries
     * its size as a Long.
     */
    private int size;
    /**
     * A Date here, where AttDto keeps its times as Strings.
     */
    private Date createTime;
    private String createUserId;
    private String resourcePath;

    public Object getAttPk() {
        return attPk;
    }

    public void setAttPk(Object attPk) {
        this.attPk = attPk;
    }

    public AttachmentType getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(AttachmentType attachmentType) {
        this.attachmentType = attachmentType;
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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }
}
