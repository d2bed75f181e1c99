/*
 * Receives clicks on added attachment operation buttons, by key.
 */
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener {

    void attachmentOperaClick(AttachmentOperaClickEvent evt);
}
