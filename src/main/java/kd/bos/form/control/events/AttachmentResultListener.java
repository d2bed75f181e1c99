package kd.bos.form.control.events;

public abstract interface AttachmentResultListener
{
  /**
   * Empty default, so an implementer overrides it only when it needs upload results.
   */
  public default void uploadResult(UploadResultEvent evt) {}
}
