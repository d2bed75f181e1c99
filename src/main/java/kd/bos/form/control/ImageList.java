/*
 * Server side of a client image list: the client reports uploads, removals, reorders and its
 * uploading state, and each report becomes bookkeeping plus an UploadEvent for the registered
 * upload listeners. Uploads are recorded as attachments, mapped to the bill, given temporary file
 * permissions and passed to the attachment manager service before listeners hear of them. Removals
 * either delete the picture at once or, for an entity loaded from the database, queue the image
 * data in the page cache. Watermark, preview and URL methods push data back to the client by
 * control key through the client view proxy.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.WaterMarkEvent;
import kd.bos.form.control.events.WaterMarkListener;
import kd.bos.form.picture.common.PictureKit;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.bos.svc.util.ImageUrlUtil;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.log4j.Logger;

@KSObject
@DataEntityTypeAttribute(name = "kd.bos.form.control.ImageList")
@SdkPublic
public class ImageList extends Container {
    private static Logger log = Logger.getLogger(ImageList.class);
    /**
     * Shared by upload, remove and reorder notifications; listeners run in the order they were
     * added.
     */
    protected List<UploadListener> uploadListeners = new ArrayList<>();
    private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";

    /**
     * Each listener may write into the one WaterMarkEvent that getWaterMarkInfos passes around.
     */
    protected List<WaterMarkListener> waterMarkListeners = new ArrayList<>();
    public void addWaterMarkListener(final WaterMarkListener listener) {
        this.waterMarkListeners.add(listener);
    }

    /**
     * Prefix joined with the page id, so each page keeps its own JSON list of uids still
     * uploading, which postBack writes and clears.
     */
    private static final String IMAGE_LIST_UPLOADING_KEY = "ImageList_UploadingImg:";
    @KSMethod
    public void addUploadListener(final UploadListener listener) {
        this.uploadListeners.add(listener);
    }
    /**
     * Each info is a map with url and name; the two lists stay parallel, so the i-th name in the
     * fired event belongs to the i-th url.
     */
    public void upload(final List<Object> infos) {
        ImageList.log.info("触发 - > 上传事件");
        List<Object> urls = new ArrayList<>(10);
        List<Object> names = new ArrayList<>(10);
        List<AttachmentInfo> attInfos = new ArrayList<>(infos.size());
        for (final Object info : infos) {
            Map<String, String> imageinfo = (Map)info;
            final String url = imageinfo.get("url");
            final String name = imageinfo.get("name");
            urls.add(url);
            names.add(name);
            AttachmentInfo attInfo = AttachmentOpLogUtil.packageAttachmentInfo(this.getView(), this.getKey(), FieldType.Image, AttachmentType.image, url);
            attInfos.add(attInfo);
        }
        // The bill-to-file mapping is written once for the whole batch, after every AttachmentInfo
        // is packed.
        BillFileMappingWriter.syncWriteFileBillMapping(attInfos);
        for (Object url : urls) {
            // Null, non-string or empty urls get no temporary permission entry, but they still
            // appear in the event.
            if (url instanceof String && StringUtils.isNotEmpty(url.toString())) {
                UrlUtil.cacheTempFilePermissionParam(url.toString(), this.view.getFormShowParameter().getFormId(), this.view.getFormShowParameter().getServiceAppId());
            }
        }
        // Looked up by service name, then told the batch was an upload before any listener runs.
        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        managerService.afterDoOperation(attInfos, AttachmentOpType.Upload);
        final UploadEvent e = new UploadEvent(this, urls.toArray(), names.toArray(), null, this.getKey());
        this.fireUpload(e);
    }
    /**
     * Each item is a map with url and index; urls and indexes are gathered in parallel and handed
     * to listeners after all items are handled.
     */
    public void remove(final List<Object> items) {
        String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
        IPageCache pageCache = this.getView().getPageCache();
        Object pkId = this.getView().getModel().getDataEntity().getPkValue();
        // One removal list per page; any list already cached for this page is loaded first, so
        // earlier removals are kept when it is written back.
        String removeKey = "TempRemoveCache" + this.getView().getPageId();
        List<HashMap<String, Object>> cacheList = new ArrayList<>(10);
        String removeStr = pageCache.get(removeKey);
        if (StringUtils.isNotBlank(removeStr)) {
            cacheList = SerializationUtils.fromJsonString(removeStr, List.class);
        }
        ImageList.log.info("触发 - > 删除事件");
        List<Object> urls = new ArrayList<>(10);
        List<Object> indexes = new ArrayList<>(10);
        for (final Object item : items) {
            HashMap<String, Object> imageInfo = (HashMap<String, Object>)item;
            String url = String.valueOf(imageInfo.get("url"));
            Object index = imageInfo.get("index");
            indexes.add(index);
            urls.add(url);
            // If the path check throws and the handler reports it handled, the whole call returns
            // at once: no event is fired and items before this one stay removed or queued.
            try {
                url = FilePathUtil.dealPath(url, "image");
            } catch (KDException ex) {
                if (AttachExceptionHandler.dealException(ex, this.getView(), entityNum, "permItem")) {
                    return;
                }
            }
            // A new entity that was never saved has its picture removed right away; one loaded
            // from the database only has the image data appended to the cached list, which is
            // rewritten after every item.
            if (!this.getView().getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
                PictureKit.removePicture(imageInfo, pkId, this.getView());
            } else {
                cacheList.add(imageInfo);
                pageCache.put(removeKey, SerializationUtils.toJsonString(cacheList));
            }
        }
        final UploadEvent e = new UploadEvent(this, urls.toArray(), indexes.toArray(), this.getKey());
        this.fireRemove(e);
    }
    /**
     * Both indexes are unboxed from the map, so each must be present as an Integer; the event
     * carries them as given.
     */
    public void afterReOrder(final Map<String, Object> imageReOrderInfo) {
        int startIndex = (int) imageReOrderInfo.get("startIndex");
        int destinationIndex = (int) imageReOrderInfo.get("destinationIndex");
        final UploadEvent e = new UploadEvent(this, startIndex, destinationIndex);
        this.fireAfterReOrder(e);
    }
    /**
     * Listeners are called in list order; an exception from one stops the rest.
     */
    private void fireUpload(final UploadEvent e) {
        if (this.uploadListeners != null) {
            for (final UploadListener l : this.uploadListeners) {
                l.upload(e);
            }
        }
    }
    private void fireAfterReOrder(final UploadEvent e) {
        if (this.uploadListeners != null) {
            for (final UploadListener l : this.uploadListeners) {
                l.afterReOrder(e);
            }
        }
    }
    private void fireRemove(final UploadEvent e) {
        if (this.uploadListeners != null) {
            for (final UploadListener l : this.uploadListeners) {
                l.remove(e);
            }
        }
    }
    /**
     * Only logs the context; no data is bound here.
     */
    public void bindData(final BindingContext bindingContext) {
        ImageList.log.info(bindingContext);
    }
    /**
     * Replaces the client's url list by setting property v to the given array.
     */
    @KSMethod
    public void setImageUrls(String[] urls) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setFieldProperty(this.getKey(), "v", urls);
    }

    public void setShowWaterMark(boolean isShowWaterMark) {
        Map<String, Object> map = new HashMap<>();
        map.put("show", isShowWaterMark);
        IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(this.getKey(), "setShowWaterMark", new Object[]{map});
    }

    /**
     * All listeners share one event, so each can read or change what earlier ones put in its map;
     * the map is sent to the client once, after the last listener.
     */
    public void getWaterMarkInfos() {
        if (waterMarkListeners != null) {
            WaterMarkEvent evt = new WaterMarkEvent(this);
            for (final WaterMarkListener l : this.waterMarkListeners) {
                l.getWaterMarkInfos(evt);
            }
            IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(this.getKey(), "setWaterMarkInfos", new Object[]{evt.getMap()});
        }
    }

    public void getImagePreviewUrl(List<String> urlList) {
        // Only the local parameter is reassigned, so the caller's list is not replaced; the
        // converted urls are logged and sent to the client method imageFreeUrl.
        urlList = ImageUrlUtil.getImageFreeUrl(urlList);
        IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
        log.info("kd.bos.form.control.ImageList#getImagePreviewUrl imageFreeUrl--- "+SerializationUtils.toJsonString(urlList));
        clientViewProxy.invokeControlMethod(this.getKey(), "imageFreeUrl", new Object[]{urlList});
    }

    /**
     * Expects a list of maps, each holding an uploading list of image maps with a uid; a null or
     * non-List value leaves the cache untouched after the base postBack.
     */
    @Override
    public void postBack(Object value) {
        super.postBack(value);
        if (value == null) {
            return;
        }

        if (!(value instanceof List)) {
            return;
        }

        IPageCache cache = this.getView().getService(IPageCache.class);
        String cacheKey = IMAGE_LIST_UPLOADING_KEY + this.getView().getPageId();

        List<Map<String, List<Map<String, String>>>> postData = (List<Map<String, List<Map<String, String>>>>)value;

        List<String> uploadingImgList = new ArrayList<>(10);
        List<Map<String, String>> imageDatas = new ArrayList<>();
        // Each pass overwrites imageDatas, so only the last map counts: [{uploading:[{uid:a}]},
        // {uploading:[{uid:b},{uid:c}]}] caches ["b","c"].
        for (int i = 0; i < postData.size(); i ++) {
            Map<String, List<Map<String, String>>> uploadingImages = postData.get(i);
            imageDatas = uploadingImages.get("uploading");
        }

        for (int i = 0; i < imageDatas.size(); i++) {
            Map<String, String> imageData = imageDatas.get(i);
            uploadingImgList.add(imageData.get("uid"));
        }

        // An empty post or an empty uploading list clears the page's entry instead of storing an
        // empty list.
        if (uploadingImgList.size() == 0) {
            cache.remove(cacheKey);
            return;
        }

        cache.put(cacheKey, SerializationUtils.toJsonString(uploadingImgList));

    }
}
