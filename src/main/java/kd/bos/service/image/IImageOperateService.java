package kd.bos.service.image;

import java.util.HashMap;

/**
 * Removes images for good.
 */
public interface IImageOperateService {

    /**
     * Deletes the image whose URL the client's remove parameters hold, from the bill (pkId) of the
     * form.
     */
    void realRemoveImage(HashMap<String, Object> removeMap, String appId, String formId, boolean isWeb, String billno, Object pkId);
}
