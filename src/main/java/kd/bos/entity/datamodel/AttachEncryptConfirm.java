/*
 * Serializable holder for two independent AttachmentEncryptConfig values, one under
 * attachmentfield and one under attachmentpanel. Either stays null until its setter runs.
 * AttachEncrypt carries an instance of this class as its config.
 */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class AttachEncryptConfirm implements Serializable {
    private AttachmentEncryptConfig attachmentfield;
    private AttachmentEncryptConfig attachmentpanel;

    public AttachmentEncryptConfig getAttachmentfield() {
        return attachmentfield;
    }

    public void setAttachmentfield(AttachmentEncryptConfig attachmentfield) {
        this.attachmentfield = attachmentfield;
    }

    public AttachmentEncryptConfig getAttachmentpanel() {
        return attachmentpanel;
    }

    public void setAttachmentpanel(AttachmentEncryptConfig attachmentpanel) {
        this.attachmentpanel = attachmentpanel;
    }
}
