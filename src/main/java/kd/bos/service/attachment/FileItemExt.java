/*
 * Adds to the file service's FileItem a source, an app id and three boolean flags, all set after
 * construction; the constructor passes name, path and stream straight to FileItem.
 */
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

/**
 * A file to store, with where it came from and how the file service should take it.
 */
public class FileItemExt extends FileItem {
    /**
     * Null until setSource is called; a FileSource's getCode gives the code kept for it.
     */
    private FileSource source;
    private String appId;
    /**
     * The three flags below default to false and, in this class, can only be set; no getter reads
     * them.
     */
    private boolean computeDigest;
    private boolean createNewFileWhenExists;
    private boolean verified;

    public FileItemExt(String fileName, String path, InputStream inputStream) {
        super(fileName, path, inputStream);
    }

    public FileSource getSource() {
        return source;
    }

    public void setSource(FileSource source) {
        this.source = source;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setComputeDigest(boolean computeDigest) {
        this.computeDigest = computeDigest;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
