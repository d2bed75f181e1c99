/*
 * Called after attachments are downloaded, with the downloaded items.
 */
package kd.bos.form.control.events;

public interface AttachmentDownloadListener {

    void attachmentAfterDownload(AttachmentDownLoadEvent evt);
}
