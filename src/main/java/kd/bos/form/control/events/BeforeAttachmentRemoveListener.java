/*
 * Asked before each removal; setting cancel on the event stops it.
 */
package kd.bos.form.control.events;

public interface BeforeAttachmentRemoveListener {

    void beforeAttachmentRemove(BeforeAttachmentRemoveEvent evt);
}
