/*
 * Picture field editor that tracks uploading images in the page cache, logs uploads and file-bill
 * mappings through attachment services, defers removal of saved pictures, derives thumbnail URLs
 * from the stored path, and drives click, watermark and preview calls on the client control.
 * beforeUpload and uploadResult share one JSON list of uids keyed by page id: the first adds uids,
 * and the second removes them and drops the key once the list is empty. remove and cacheRemoveData
 * share a second cache entry that holds pending removals.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.WaterMarkEvent;
import kd.bos.form.control.events.WaterMarkListener;
import kd.bos.form.picture.common.PictureKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.bos.svc.util.ImageUrlUtil;
import kd.bos.web.actions.utils.FilePathUtil;

@KSObject
@DataEntityTypeAttribute(name = "kd.bos.form.field.PictureEdit")
public class PictureEdit extends FieldEdit implements ISuportClick {

	private static final Log log = LogFactory.getLog(PictureEdit.class);
	private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";
	private static final String ENTITY_NUM = "entityNum";
	private static final String BILL_PK_ID = "billPkId";
	private static final String DESCRIPTION = "description";
	private String operationKey;
	/**
	 * Prefix of the page cache key; the page id is appended so each page tracks its own uploading
	 * uids.
	 */
	private static final String UPLOADING_KEY = "UploadingImg:";
	private static final String IMG_UID = "uid";
	
	protected List<ClickListener> clickListeners = new ArrayList();

	protected List<ItemClickListener> itemClickListeners = new ArrayList();
	//图片文字水印
    protected List<WaterMarkListener> waterMarkListeners = new ArrayList();
    
    public void addWaterMarkListener(WaterMarkListener listener)
    {
    	this.waterMarkListeners.add(listener);
    }

	@SuppressWarnings("unchecked")
	@Override
	public Object getBindingValue(BindingContext bctx) {
		// 获取pictureedit当前绑定值(图片服务器原始文件路径)
		Object pathObj = super.getFieldValue(bctx);

		// Only a String value is mapped. For it, a single AttachmentInfo is built for this field
		// and written synchronously on every binding call, before the normal binding value is
		// returned.
		if (pathObj instanceof String) {
			List<AttachmentInfo> attachmentInfoList = new ArrayList<>(1);

			AttachmentInfo attachInfo = BillFileMappingWriter.createAttachInfoForPicture(getModel(), getKey(), FieldType.PictureEdit, (String)pathObj);
			attachmentInfoList.add(attachInfo);
			
			BillFileMappingWriter.syncWriteFileBillMapping(attachmentInfoList);
		}

		return super.getBindingValue(bctx);
	}

	/*
	 * 上传前把正在上传的图片uid记录到页面缓存
	 */
	@SuppressWarnings("unchecked")
	public void beforeUpload(List<Map<String, Object>> images) {

		// An empty list leaves the cache untouched.
		if (CollectionUtils.isEmpty(images)) {
			return;
		}
		String cacheKey = UPLOADING_KEY + getView().getPageId();
		IPageCache cache = getView().getService(IPageCache.class);

		String uploadingImgJson = cache.get(cacheKey);
		List<String> uploadingImgList;
		// An existing entry is extended rather than replaced, so uids from earlier batches stay
		// listed until uploadResult removes them.
		if (uploadingImgJson != null) {
			uploadingImgList = SerializationUtils.fromJsonStringToList( uploadingImgJson, String.class);
		} else {
			uploadingImgList = new ArrayList<>(images.size());
		}

		for (Map<String, Object> image : images) {
			String imgUid = (String) image.get(IMG_UID);
			// Images without a uid are skipped; a repeated uid is added again for each occurrence.
			if (imgUid != null) {
				uploadingImgList.add(imgUid);
			}
		}

		cache.put(cacheKey, SerializationUtils.toJsonString(uploadingImgList));
	}

	@SuppressWarnings("unchecked")
	/*
	 * 上传完成后从页面缓存中移除对应的图片uid，全部完成时清除缓存
	 */
	public void uploadResult(List<Map<String, Object>> images) {
		if (CollectionUtils.isEmpty(images)) {
			return;
		}
		String cacheKey = UPLOADING_KEY + getView().getPageId();
		IPageCache cache = getView().getService(IPageCache.class);

		String uploadingImgJson = cache.get(cacheKey);
		// With no recorded uploads there is nothing to remove, so the cache is not written.
		if (StringUtils.isBlank(uploadingImgJson)) {
			return;
		}
		List<String> uploadingImgList = SerializationUtils .fromJsonStringToList(uploadingImgJson, String.class);

		for (Map<String, Object> image : images) {
			Object imgUid = image.get(IMG_UID);
			if (imgUid != null) {
				// List.remove(Object) drops only the first equal element, so a uid listed twice
				// needs two results to clear it; unknown uids are ignored.
				uploadingImgList.remove(imgUid);
			}
		}

		// Example: the list [u1, u2] with results for u1 and u2 ends up empty, so the key is
		// removed instead of storing an empty JSON list.
		if (uploadingImgList.size() == 0) {
			cache.remove(cacheKey);
		} else {
			cache.put(cacheKey, SerializationUtils.toJsonString(uploadingImgList));
		}
	}

	/*
	 * picture edit 控件的remove操作：数据不是来自数据库时直接删除图片，
	 * 否则把删除信息记录在缓存中
	 */
	public void remove(HashMap<String, Object> params) {

		// 图片的地址从params中获取
		String path = String.valueOf(params.get("url"));
		Object pkId = getView().getModel().getDataEntity().getPkValue();
		String entityNum = AttachmentKit.getPermissionEntityNum(getView());

		// dealPath may throw KDException; when AttachExceptionHandler.dealException reports it
		// handled, removal stops here, otherwise it goes on.
		try {
			path = FilePathUtil.dealPath(path, "image");
		} catch (KDException e) {
			if (AttachExceptionHandler.dealException(e, getView(), entityNum,
					"permItem")) {
				return;
			}
		}

		// A data entity not loaded from the database has its picture removed at once through
		// PictureKit; a saved entity only queues the request in the page cache.
		if (!getView().getModel().getDataEntity().getDataEntityState()
				.getFromDatabase()) {
			PictureKit.removePicture(params, pkId, getView());
		} else {
			cacheRemoveData(params);
		}
	}

	/**
	 * 缓存待删除的图片信息
	 * @param removeMap 前台传过来的删除参数
	 */
	@SuppressWarnings("unchecked")
	private void cacheRemoveData(HashMap<String, Object> removeMap) {
		IPageCache pageCache = this.getView().getPageCache();
		// Keyed per page. Each call appends the full parameter map to the JSON list already
		// stored, and starts a new list when the entry is blank.
		String removeKey = "TempRemoveCache" + this.getView().getPageId();
		List<Map<String, Object>> cacheList = new ArrayList<Map<String, Object>>(16);
		String removeStr = pageCache.get(removeKey);
		if (StringUtils.isNotBlank(removeStr)) {
			cacheList = (List<Map<String, Object>>) SerializationUtils
					.fromJsonString(removeStr, List.class);
		}
		cacheList.add(removeMap);
		pageCache.put(removeKey, SerializationUtils.toJsonString(cacheList));
	}

	/*
	 * 图片在图片服务中存在时，记录上传操作
	 */
	@Override
	public void postBack(Object value, int rowIndex, int parentRowIndex) {
		// The base postBack runs first; the upload is logged only when the value is non-blank and
		// the image file service confirms the path exists.
		super.postBack(value, rowIndex, parentRowIndex);
		if(StringUtils.isNotBlank(value)){
			if (FileServiceFactory.getImageFileService().exists(
					String.valueOf(value))) {
				List<AttachmentInfo> infos = new ArrayList<>();
				String path = String.valueOf(value);
				IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory
						.getService(I_ATTACHMENT_MANAGER_SERVICE);
				// The value is packaged as an image-type toolbar attachment and reported to the
				// attachment manager as an Upload operation.
				AttachmentInfo info = AttachmentOpLogUtil.packageAttachmentInfo(
						getView(), getKey(), FieldType.Image,
						AttachmentType.toolbar, path);
				infos.add(info);
				managerService.afterDoOperation(infos, AttachmentOpType.Upload);
			}
		}
	}



	public void addClickListener(ClickListener listener) {
		this.clickListeners.add(listener);
	}

	public void addItemClickListener(ItemClickListener listener) {
		this.itemClickListeners.add(listener);
	}

	@KSMethod
	@SimplePropertyAttribute
	public String getOperationKey() {
		return this.operationKey;
	}

	/**
	 * @参数 operationKey 触发按钮关联的操作Key
	 */
	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}
	


	public void showPic() {
		String value = (String) getModel().getValue(getFieldKey());
		FormShowParameter parameter;
		parameter = new FormShowParameter();
		parameter.setFormId("ide_showPic");
		parameter.setCustomParam("value", value);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(parameter);
	}

	/**
	 * Listeners share one BeforeClickEvent, so the cancel flag left after the last beforeClick
	 * decides. If it is not cancelled, a fresh ClickEvent goes to each click listener.
	 */
	public void click() {
		BeforeClickEvent e = new BeforeClickEvent(this);
		fireBeforeClick(e);
		if (!e.isCancel()) {
			fireClick(new ClickEvent(this));
		}
	}

	/**
	 * The property at this field key is cast to PictureProp, so it must be one.
	 */
	public List<ThumbnailsParameter> getThumbnailsParams() {
		PictureProp pictureProp = (PictureProp)getModel().getProperty(getFieldKey());
		return pictureProp.getThumbnailsParams();
	}

	public String getOriginalPictrue() {
			String url = (String) getModel().getValue(this.getFieldKey());
            // Strips the thumbnail tag and everything up to the last dot, so
            // a/b_thumbnails_small.png becomes a/b.png; other values, blank or null included, come
            // back unchanged.
            if(StringUtils.isNotBlank(url) && StringUtils.contains(url,"_thumbnails_")){
        	    url =  StringUtils.replacePattern(url,"_thumbnails_.*\\.",".");
            }
            return url;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, String> getThumbnailsURLs() {
		Map<String,String> map = new HashMap();
		List<ThumbnailsParameter> thumbnailsParams= getThumbnailsParams();
		if(thumbnailsParams==null || thumbnailsParams.isEmpty()){
			return map;
		}
		String url = (String) getModel().getValue(this.getFieldKey());
		if(StringUtils.isBlank(url)){
			return map;
		}
		// URLs are built from the original path, so a stored thumbnail URL still yields its
		// sibling thumbnail paths; a repeated tag keeps a single map entry.
		String originalPicture=getOriginalPictrue();
		for (ThumbnailsParameter thumbnailsParameter : thumbnailsParams) {
			String thumbnailsTag = thumbnailsParameter.getThumbnailsTag();
			//处理url下的图片文件路径
			String thumbnailsURL=processPathString(originalPicture,thumbnailsTag);
			map.put(thumbnailsTag, thumbnailsURL);
		}
		return map;
	}
	
	private static String processPathString(String srcPath,String thumbnailsTag){
		String distPath = srcPath;
		// A blank tag returns the path unchanged; otherwise the tag goes before the last dot, so
		// a/b.png with tag small gives a/b_thumbnails_small.png. The path must contain a dot,
		// because substring is given lastIndexOf's result.
		if(StringUtils.isNotBlank(thumbnailsTag)){
			String prefix = distPath.substring(0,StringUtils.lastIndexOf(srcPath, "."));
			String suffix = distPath.substring(StringUtils.lastIndexOf(srcPath, "."));
			distPath = String.format("%s_thumbnails_%s%s",prefix,thumbnailsTag,suffix);
		}
		return distPath;
	}
	
	private void fireBeforeClick(BeforeClickEvent e) {
		for (ClickListener l : this.clickListeners)
			l.beforeClick(e);
	}

	private void fireClick(ClickEvent e) {
		if (this.clickListeners != null)
			for (ClickListener l : this.clickListeners){
				l.click(e);
			}
	}
	
	/**
	 * 设置是否显示水印 设为true显示，false不显示
	 * @param isShowWaterMark
	 */
	public void setShowWaterMark(boolean isShowWaterMark){
		// Sends a map holding only show to the client control's setShowWaterMark method; the proxy
		// is read from this.view, so the control must already be bound to a view.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("show", isShowWaterMark);
		IClientViewProxy clientViewProxy = this.view
				.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(this.getKey(), "setShowWaterMark",
				new Object[] { map });
	}

	/**
	 * 为图片控件提供设置文字水印功能
	 */
	public void getWaterMarkInfos(){
		if(this.waterMarkListeners!=null){
			// One event is shared by all listeners, which fill its map in registration order; the
			// map is sent to setWaterMarkInfos even when no listener is registered.
			WaterMarkEvent evt = new WaterMarkEvent(this);
			for (WaterMarkListener l : this.waterMarkListeners){
				l.getWaterMarkInfos(evt);
			}
			IClientViewProxy clientViewProxy = this.view
					.getService(IClientViewProxy.class);
			clientViewProxy.invokeControlMethod(this.getKey(), "setWaterMarkInfos", new Object[] { evt.getMap() });
		}
	}
	
	/**
	 * 图片控件提非授权状态下预览图片
	 * @param urlList
	 */
	public void getImagePreviewUrl(List<String> urlList){
		// The list is replaced by ImageUrlUtil's result, logged as JSON and sent to the client's
		// imageFreeUrl method; the caller's reference still points at its original list.
		urlList =  ImageUrlUtil.getImageFreeUrl(urlList);
		IClientViewProxy clientViewProxy = this.view
				.getService(IClientViewProxy.class);
		log.info("kd.bos.form.control.ImageList#getImagePreviewUrl imageFreeUrl--- "+ SerializationUtils.toJsonString(urlList));
		clientViewProxy.invokeControlMethod(this.getKey(), "imageFreeUrl", new Object[] { urlList });
	}
	
}
