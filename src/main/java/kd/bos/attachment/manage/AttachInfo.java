/*
 * Holds one attachment-centre record as plain fields with no checks of its own: ids, file name and
 * extension, size, source, identify value, storage path and disk type, plus creator, organization
 * and business application.
 */
package kd.bos.attachment.manage;

/**
 * One attachment-centre record: what saveAttach stores and getAttachInfo gives back.
 */
public class AttachInfo {
    /**
     * Boxed, so it reads null until set, while size below is a primitive and reads 0.
     */
    private Long id;
    private String number;
    private String name;
    private String ext;
    private long size;
    private String source;
    private String identify;
    private String path;
    private String diskType;
    private Long creatorid;
    private Long orgId;
    private String bizAppId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getIdentify() {
        return identify;
    }

    public void setIdentify(String identify) {
        this.identify = identify;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    public Long getCreatorid() {
        return creatorid;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getBizAppId() {
        return bizAppId;
    }
}
