/*
 * Listener contract called with the event before attachments upload.
 */
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {
	  void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt);
}
