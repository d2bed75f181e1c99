/*
 * Serializable pair of a file-encryption flag and a Lifecycle. The flag defaults to false and the
 * Lifecycle defaults to null, so a reader of getLifecycle must allow for null until setLifecycle
 * has run.
 */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class AttachmentEncryptConfig implements Serializable {
    private Lifecycle lifecycle;
    private boolean fileEncrypt;

    public boolean isFileEncrypt() {
        return fileEncrypt;
    }

    public void setFileEncrypt(boolean fileEncrypt) {
        this.fileEncrypt = fileEncrypt;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}
