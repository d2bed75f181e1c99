/*
 * Serializable holder that pairs a page id with an AttachEncryptConfirm. Both fields start null
 * and are read and written only through the accessors.
 */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class AttachEncrypt implements Serializable {
    private String pageId;
    private AttachEncryptConfirm config;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public AttachEncryptConfirm getConfig() {
        return config;
    }

    public void setConfig(AttachEncryptConfirm config) {
        this.config = config;
    }
}
