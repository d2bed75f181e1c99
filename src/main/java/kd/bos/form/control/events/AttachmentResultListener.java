/*
 * Callback for upload results; the default implementation ignores them.
 */
package kd.bos.form.control.events;

public interface AttachmentResultListener
{
  default void uploadResult(UploadResultEvent evt) {}
}
