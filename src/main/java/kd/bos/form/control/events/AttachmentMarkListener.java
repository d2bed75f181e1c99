/*
 * Receives each attachment mark event raised by a control.
 */
package kd.bos.form.control.events;

public interface AttachmentMarkListener {

    void mark(AttachmentMarkEvent evt);
}
