package kd.bos.mservice.attachment;

/**
 * The kind of control an attachment belongs to.
 */
public enum AttachmentType {
    /**
     * The constants are lower case; ImageOperateService tags its removals with image.
     */
    attachmentpanel, attachmentfield, image, toolbar
}
