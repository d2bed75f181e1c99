package kd.bos.mservice.attachment;

/**
 * The control type an attachment operation came from.
 */
public enum FieldType {
    /**
     * ImageOperateService reports every image removal with Image.
     */
    AttachmentPanel, AttachmentEdit, Image, PictureEdit
}
