package kd.bos.form.control.events;

public abstract interface  BeforeAttachmentUploadListener {
	  /**
	   * Called before attachments upload; the event lets the handler cancel the whole upload or
	   * list individual attachments to cancel.
	   */
	  public abstract void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt);
}
