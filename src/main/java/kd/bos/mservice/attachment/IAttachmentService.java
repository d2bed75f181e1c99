/*
 * Single call that returns the attachment settings as a name-to-value map.
 */
package kd.bos.mservice.attachment;

import java.util.Map;

/**
 * The attachment settings.
 */
public interface IAttachmentService {

    Map<String, Object> getAttSetting();
}
