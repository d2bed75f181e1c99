/*
 * Serializable wrapper around one boolean switch, beforeDownload, which stays false until
 * setBeforeDownload(true) is called.
 */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class Lifecycle implements Serializable {
    private boolean beforeDownload; // 开关标记

    public boolean isBeforeDownload() {
        return beforeDownload;
    }

    public void setBeforeDownload(boolean beforeDownload) {
        this.beforeDownload = beforeDownload;
    }
}
