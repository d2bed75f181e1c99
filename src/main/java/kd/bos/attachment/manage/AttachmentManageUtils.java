/*
 * Reports the attachment center as enabled unless system property enable_attachment_center is
 * exactly false, so unset or FALSE both enable it.
 */
package kd.bos.attachment.manage;

public class AttachmentManageUtils {

    private static final String ENABLE_ATTACHMENT_CENTER = "enable_attachment_center";

    public static boolean enableAttachmentCenter() {
        String enable = System.getProperty(ENABLE_ATTACHMENT_CENTER);
        if ("false".equals(enable)) {
            return false;
        }
        return true;
    }
}
