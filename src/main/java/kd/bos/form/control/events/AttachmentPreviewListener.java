/*
 * Called after attachments are previewed, with the previewed items.
 */
package kd.bos.form.control.events;

public interface AttachmentPreviewListener {

    void attachmentAfterPreview(AttachmentPreviewEvent evt);
}
