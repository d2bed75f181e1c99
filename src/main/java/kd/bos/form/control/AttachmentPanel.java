/*
 * Server side of an attachment panel on a form: it answers client callbacks for upload, remove,
 * mark, rename, reorder, download and preview, and sends results back through clientViewProxy
 * control methods. Attachments of an unsaved record live in the page cache under TampAttCache plus
 * the page id, as one JSON map keyed by control key. Saved attachments are loaded from the
 * attachment model and merged with those cached ones. Remove, mark and rename check permission,
 * then ask IAttachmentManagerService.beforeDoOperation, fire listeners, update the cache or model,
 * call the client and finally report afterDoOperation. Upload skips beforeDoOperation. Uids of
 * uploads in flight are kept in a page-cache list keyed UploadingAtt plus the page id:
 * beforeUpload adds them, and uploadResult or a cancelled upload removes them.
 */
package kd.bos.form.control;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.attachment.extend.service.FileServiceExtensionUtil;
import kd.bos.bill.IBillView;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IAttachmentModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.TipsSupport;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.AttachmentPreviewEvent;
import kd.bos.form.control.events.AttachmentPreviewListener;
import kd.bos.form.control.events.AttachmentResultListener;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.UploadResultEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Panel control registered by type name; each instance keeps its own listener lists and lazily
 * built attachment model, while page state is read from and written to the view's page cache on
 * every call.
 */
@SdkPublic
@KSObject
@DataEntityTypeAttribute(
		name = "kd.bos.form.control.AttachmentPanel")
public class AttachmentPanel extends TipsSupport implements IAttachmentPanel {

	private static final Log log = LogFactory.getLog(AttachmentPanel.class);

	private static final String ATT_UID = "uid";
	private static final String ATT_UIDList = "uidList";

	private static final String ATT_URL = "url";
	private static final String ATT_STATUS = "status";
	private static final String ATT_SUCCESS = "success";
	private static final String ATT_UPLOADING = "uploading";
	private static final String ATT_MSG = "msg";
	private static final String ATT_MD5 = "md5";

	private static final String CAN_REMOVE = "canRemove";
	private static final String CAN_UPLOAD = "canUpload";

	private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";

	private static final String ENTITY_NUM = "entityNum";
	private static final String APPID = "appid";

    private static final String TAMP_ATT_CACHE = "TampAttCache";

    private static final String BILL_PK_ID = "billPkId";

    private static final String ATT_BILLNO = "billno";

    private static final String PREVIEWURL = "previewurl";

    private static final String DESCRIPTION = "description";

    private static final String NAME = "name";

	/**
	 * Splitting on commas yields / \ * " ? : < > | ..\ and ../ as separate tokens; rename rejects
	 * a base file name containing any of them, and a comma cannot be in this list because it is
	 * the separator.
	 */
	private static final String[] SPECIAL_SYMBOLARRAY = "/,\\,*,\",?,:,<,>,|,..\\,../".split(",");

	/**
	 * Key prefix in the shared distributed cache; setLocalId appends the temporary file id taken
	 * from an upload url to look up a localId.
	 */
	private static final String LOCAL_ID_KEY = "AttachmentAction:uploadFile:localIds:";

	private static final String DRAGSEQ = "dragseq";

	/**
	 * Static, so one cache handle is shared by every panel instance in the process.
	 */
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

	/**
	 * Built on first use by getAttachmentModel and then reused for the life of this control.
	 */
	private IAttachmentModel attachmentModel;
	/**
	 * Listener lists are appended by the add methods below with no duplicate check, so a listener
	 * added twice is called twice, in registration order.
	 */
	protected List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>(10);
	protected List<UploadListener> uploadListeners = new ArrayList<>(10);
	protected List<AttachmentResultListener> resultListeners = new ArrayList<>(10);
	protected List<AttachmentDownloadListener> downloadListener = new ArrayList<>(10);
	protected List<AttachmentPreviewListener> previewListener = new ArrayList<>(10);
	protected List<BeforeAttachmentRemoveListener> beforeRemoveListeners = new ArrayList<>(10);
	protected List<AttachmentMarkListener> markListeners = new ArrayList<>(10);
	protected List<AttachmentOperaClickListener> operaClickListener = new ArrayList<>(10);

	/**
	 * Name of a model field that receives the attachment count after upload, remove and load;
	 * blank means no count is written.
	 */
	private String attachmentCountField;
	/**
	 * Read only in bindData(BindingContext): the panel starts collapsed only when this is true and
	 * there are no attachments.
	 */
	private boolean defaultCollapse;
	/**
	 * Turns on drag sorting: afterReOrder does nothing and bindData does not sort by dragseq
	 * unless this is true.
	 */
	private boolean dragAtm;
	/**
	 * Passed to the attachment model when loading and removing, and stored in the page cache under
	 * AttEntityId plus the control key on upload.
	 */
	private String entityId;

	@KSMethod
	public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
		this.beforeUploadListeners.add(listener);
	}

	@KSMethod
	public void addUploadListener(UploadListener listener) {
		this.uploadListeners.add(listener);
	}

	@KSMethod
	public void addResultListeners(AttachmentResultListener listener) {
		this.resultListeners.add(listener);
	}

	@KSMethod
	public void addDownloadListener(AttachmentDownloadListener listener) {
		this.downloadListener.add(listener);
	}

	@KSMethod
	public void addPreviewListener(AttachmentPreviewListener listener) {
		this.previewListener.add(listener);
	}

	@KSMethod
	public void addBeforeRemoveListener(BeforeAttachmentRemoveListener listener) {
		this.beforeRemoveListeners.add(listener);
	}

	@KSMethod
	public void addMarkListener(AttachmentMarkListener listener) {
		this.markListeners.add(listener);
	}

	@KSMethod
	public void addOperaClickListener(AttachmentOperaClickListener listener) {
		this.operaClickListener.add(listener);
	}

	/**
	 * Runs before the client starts sending files. Returns at once on a null or empty list, and
	 * returns silently when the upload permission check fails, so nothing is tracked. Otherwise it
	 * fires the before-upload listeners and then records each uid in the in-flight list. The event
	 * is not read again here, so the uids are recorded whatever the listeners did.
	 */
	@SuppressWarnings("unchecked")
	public void beforeUpload(List<Map<String, Object>> attachs) {
		if (CollectionUtils.isEmpty(attachs)) {
			return;
		}

		String entityNum = AttachmentKit.getPermissionEntityNum(getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(getView());
		if (!FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId, "2NJ5SR4NUEJ=", getView(), false,
				getKey(), clientViewProxy)) {
			return;
		}

		BeforeAttachmentUploadEvent evt = new BeforeAttachmentUploadEvent(this, attachs);
		AttachmentKit.fireBeforeUpload(this.getKey(), evt, beforeUploadListeners, this.clientViewProxy, getView());

		String cacheKey = "UploadingAtt" + getView().getPageId();
		IPageCache cache = getView().getService(IPageCache.class);

		// Existing in-flight uids are kept and only new ones appended: cached ["a"] plus uploads a
		// and b gives ["a","b"].
		String uploadingAttJson = cache.get(cacheKey);
		List<String> uploadingAttList;
		if (uploadingAttJson != null) {
			uploadingAttList = SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
		} else {
			uploadingAttList = new ArrayList<>(attachs.size());
		}

		for (Map<String, Object> attach : attachs) {
			if (!uploadingAttList.contains(attach.get(ATT_UID))) {
				uploadingAttList.add((String) attach.get(ATT_UID));
			}
		}
		cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
	}

	/**
	 * Each result listener gets a fresh copy of the list, so one listener adding or removing
	 * entries does not change what the next one sees; the maps inside are still shared.
	 * Afterwards, uids whose status is no longer uploading leave the in-flight list.
	 */
	@SuppressWarnings("unchecked")
	public void uploadResult(List<Map<String, Object>> attachs) {
		log.info("kd.bos.form.control.AttachmentPanel.uploadResult attachs : " + SerializationUtils.toJsonString(attachs));



		for (AttachmentResultListener resultListener : resultListeners) {

			UploadResultEvent evt;

			List<Map<String, Object>> evtList = new ArrayList<>();
			evtList.addAll(attachs);
			evt = new UploadResultEvent(this, evtList);

			resultListener.uploadResult(evt);
		}

		String cacheKey = "UploadingAtt" + getView().getPageId();
		IPageCache cache = getView().getService(IPageCache.class);
		String uploadingAttJson = cache.get(cacheKey);
		// With no in-flight list in the cache, this whole block is skipped, including the
		// temp-file caching below.
		if (uploadingAttJson != null) {
			List<String> uploadingAttList = SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
			for (Map<String, Object> attach : attachs) {
				// A status of success, an error value or no status at all removes the uid; only
				// "uploading" keeps it tracked.
				if (!ATT_UPLOADING.equals(attach.get(ATT_STATUS))) {
					uploadingAttList.remove(attach.get(ATT_UID));
				}
				// Runs for every attachment in the batch, including ones still uploading.
				AttachmentKit.cacheTempFileParam(attach, this.getView());
			}

			// The key is removed rather than stored as an empty JSON list, so a later read sees
			// null.
			if (uploadingAttList.size() == 0) {
				cache.remove(cacheKey);
			} else {
				cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
			}
		}
	}

	/**
	 * Main upload handler. It enriches every attachment map with entity, record, client and
	 * localId data, and builds AttachmentInfo records. Upload listeners may then cancel. Otherwise
	 * it updates the temp cache and the count field, adds display fields and sends addAttachment
	 * to the client. It then reports the upload to the manager service, fires afterUpload and runs
	 * uploadResult to clear the in-flight uids.
	 */
	public void upload(List<Map<String, Object>> attachs) {
		log.info("kd.bos.form.control.AttachmentPanel.upload attachs : " + SerializationUtils.toJsonString(attachs));

		IAttachmentManagerService managerService = (IAttachmentManagerService)ServiceFactory
				.getService(I_ATTACHMENT_MANAGER_SERVICE);

        for (Map<String, Object> attach : attachs) {
        	// A filesource already supplied by the client is kept; 1 is used only when the key is
        	// absent.
        	if(!attach.containsKey("filesource")){
				attach.put("filesource", 1);
			}
		    FormConfig formConfig = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName());
			String entityNum = formConfig.getEntityTypeId();
			attach.put(ENTITY_NUM, entityNum);
			Object pkValue = getModel().getDataEntity().getPkValue();
			// An unsaved record with a null primary key value is stored as an empty string, not
			// null.
			attach.put(BILL_PK_ID, pkValue == null ? "" : pkValue.toString());
			String billno = "";
	        MainEntityType dataEntityType = getModel().getDataEntityType();
	        // billno is filled only for bill entities that declare a bill-number field; otherwise
	        // it stays empty.
	        if (dataEntityType instanceof BillEntityType) {
	        	if (StringUtils.isNotBlank(((BillEntityType)dataEntityType).getBillNo())){
	        		billno = getModel().getDataEntity().getString(((BillEntityType)dataEntityType).getBillNo());
	        	}
			}
			attach.put(ATT_BILLNO, billno);
			// "web" only when the request client is not "mobile" and the view is not an
			// IMobileView; either condition alone makes it "mobile".
			boolean isWeb = !("mobile".equals(RequestContext.get().getClient())) && !(getView() instanceof IMobileView);
			attach.put("client", isWeb ? "web" : "mobile");
			//设置localId
			String url = (String) attach.get(ATT_URL);
			// Each attachment must carry a url. The text after the first "id=" is used as the
			// temporary file id, e.g. ".../download.do?id=abc" gives "abc", while "?id=abc&x=1"
			// gives "abc&x=1". A url without "id=" gets no localId.
			String[] split = url.split("id=");
			if (split.length >= 2) {
				setLocalId(attach, split[1]);
			}
        }

		// Built before the listeners run, so later changes listeners make to the maps do not reach
		// the records sent to afterDoOperation.
		List<AttachmentInfo> infos = packageAttachmentInfoList(attachs);

		UploadEvent evt = new UploadEvent(this, attachs.toArray(), this.getKey());
		
		for (UploadListener l : uploadListeners) {
			l.upload(evt);
		}

		// 监听取消上传时，提示并通知前端取消上传
		if (evt.isCancel()) {
			removeCacheUploadingAttachs(attachs);
			String cancelMsg = ResManager.loadKDString("系统不允许上传该文件，请联系管理员处理。", "AttachmentPanel_1", "bos-svc-metadata",
					new Object[0]);
			if (StringUtils.isNotBlank(evt.getCancelMsg())) {
				cancelMsg = evt.getCancelMsg();
			}
			getView().showTipNotification(cancelMsg, Integer.valueOf(3000));
			List<String> uidList = new ArrayList<>();
			for (Map<String, Object> attach : attachs) {
				String uid = (String) attach.get(ATT_UID);
				uidList.add(uid);
			}
			clientViewProxy.invokeControlMethod(this.getKey(), "cancelUploadAttachment", new Object[] { uidList });
			return;
		}

		// 设置附件数量
		IDataModel model = this.getModel();
		// With a primary key, the count depends on whether the record is saved. Without one, the
		// count is the cached list size, and each map is stamped with creator and creation time
		// here.
		ISimpleProperty pKey = model.getDataEntityType().getPrimaryKey();
		Object pkId;
		List<Map<String, Object>> tempAtts;
		if (pKey != null) {
			pkId = model.getDataEntity().get(pKey);
			tempAtts = updateAttachListCacheForUpload(attachs);
			setAttachmentCountFieldByPk(pkId, tempAtts);
		} else {
			tempAtts = updateAttachListCacheForUpload(attachs);
			if (StringUtils.isNotBlank(this.attachmentCountField)) {
				this.getModel().setValue(this.attachmentCountField, tempAtts.size());
			}
			Date time = new Date();
			DynamicObject currentUser = UserServiceHelper.getCurrentUser(RequestContext.get().getUserName());

			for (Map<String, Object> att : attachs) {
				// Creation time is now in epoch milliseconds unless the client sent uploadTime,
				// which then wins. The creator falls back to the login user name when no user
				// record is found.
				att.put("createdate", time.getTime());
				if(att.containsKey("uploadTime")) {
					att.put("createdate", att.get("uploadTime"));
				}
				att.put("creator",
						(currentUser == null) ? new LocaleString(RequestContext.get().getUserName())
								: currentUser.getLocaleString("name"));
			}
		}

		//为附件添加上传时间
		addCreateTimeStr(attachs);

		// The type is the text after the last dot, so "report.final.pdf" gives "pdf". A name with
		// no dot, such as "README", skips type, preview url and both path fields.
		for (Map<String, Object> att : attachs) {
			String fileName = String.valueOf(att.get(NAME));
			if (fileName.lastIndexOf('.') < 0) {
				continue;
			}
			String type = fileName.substring(fileName.lastIndexOf('.') + 1);
			att.put("type", type);

			setPreviewUrl(att);

			Object url = att.get(ATT_URL);
			if (null != url) {
				// Download and preview paths use the same helper, told by the boolean which kind
				// of path to build.
				att.put("downloadFilePath", AttachmentManageUtil.getPath(url.toString(), true));
			}
			Object previewUrlObj = att.get(PREVIEWURL);
			if (null != previewUrlObj) {
				att.put("previewFilePath", AttachmentManageUtil.getPath(previewUrlObj.toString(), false));
			}
		}

		// This local proxy hides the inherited field; both are used to reach the client.
		IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
		log.info("kd.bos.form.control.AttachmentPanel.upload addAttachment --- " + SerializationUtils.toJsonString(attachs));
		clientViewProxy.invokeControlMethod(this.getKey(), "addAttachment", new Object[] { attachs });

		// Reported only after the client has been told to add the attachments.
		managerService.afterDoOperation(infos, AttachmentOpType.Upload);
		// 回传一下附件上传结果
		for (UploadListener l : uploadListeners) {
			l.afterUpload(evt);
		}
		// 回调上传结果
		this.uploadResult(attachs);
	}

	/**
	 * A record counts as saved when its key is a Long above 0, or any other non-blank value. Key
	 * 0L means new, so the cached temp list size is used; key 100L or "abc" means saved, so the
	 * count is reloaded from stored plus cached attachments. Nothing is written when
	 * attachmentCountField is blank.
	 */
	private void setAttachmentCountFieldByPk(Object pkId, List<Map<String, Object>> tempAtts) {
		boolean isSavedBill = (pkId instanceof Long) ? ((Long) pkId) > 0L : StringUtils.isNotBlank(pkId);
		if (isSavedBill) {
			if (StringUtils.isNotBlank(this.attachmentCountField)) {
				// 已保存的单据，直接从附件数据取数量
				this.getModel().setValue(this.attachmentCountField, getListData().size());
			}
			return;
		}
		if (StringUtils.isNotBlank(this.attachmentCountField)) {
			// 新单直接取页面缓存中的附件数
			this.getModel().setValue(this.attachmentCountField, tempAtts.size());
		}
	}

    /**
     * The attachment model merges the new maps into the page-wide JSON under this control's key.
     * The result is written back, and the list is then read again from the cache so callers see
     * what was stored.
     */
    private List<Map<String, Object>> updateAttachListCacheForUpload(List<Map<String, Object>> attachs) {
        IPageCache cache = getView().getService(IPageCache.class);
        String cacheJsonString = cache.get(TAMP_ATT_CACHE + getView().getPageId());
        cacheJsonString = getAttachmentModel().getCacheJsonString(this.getKey(), attachs, cacheJsonString);
        cache.put(TAMP_ATT_CACHE + getView().getPageId(), cacheJsonString);
        cache.put("AttEntityId" + getKey(), getEntityId());
        return getAttPageCache();
    }

    /**
     * Handles two client message forms. A sortList of uids sets the full order at once. A
     * startIndex/destinationIndex pair moves one item. Saved attachments get their new dragseq
     * persisted, and temp ones are written back to the page cache.
     */
    @SuppressWarnings("unchecked")
    public void afterReOrder(Map<String, Object> reOrderInfo) {
        // 未开启拖拽排序时不处理
        if (!getDragAtm()) {
            return;
        }

        if (reOrderInfo.get("sortList") != null) {
            List<Map<String, Object>> attachmentData = this.getAttachmentData();
            List<String> sortList = (List<String>) reOrderInfo.get("sortList");
            // Position in sortList decides order, e.g. sortList [c,a,b] gives c,a,b and then
            // dragseq 0,1,2. A uid missing from sortList gets index -1 and sorts first.
            attachmentData.sort(Comparator.comparingInt(att -> sortList.indexOf(att.get(ATT_UID))));

            for (int i = 0; i < attachmentData.size(); i++) {
                attachmentData.get(i).put(DRAGSEQ, i);
            }
            refreshAttDragSeq(attachmentData);
            return;
        }

        if (reOrderInfo.get("startIndex") == null || reOrderInfo.get("destinationIndex") == null) {
            return;
        }

        // Both values must be Integer; another boxed type would fail the cast.
        int startIndex = (int) reOrderInfo.get("startIndex");
        int destinationIndex = (int) reOrderInfo.get("destinationIndex");
        List<Map<String, Object>> attachmentData = this.getAttachmentData();
        // Sorting by the current dragseq requires every attachment to carry an Integer dragseq.
        attachmentData.sort(Comparator.comparingInt(att -> (int) att.get(DRAGSEQ)));
        // Moving down, destinationIndex is an insertion point before which the item lands. With
        // five items, start 1 and destination 4: items 2 and 3 become 1 and 2, item 1 becomes 3,
        // and item 4 is unchanged, giving order 0,2,3,1,4.
        if (destinationIndex > startIndex) {
            for (int i = 0; i < attachmentData.size(); i++) {
                Map<String, Object> attMap = attachmentData.get(i);
                if (startIndex < i && i < destinationIndex) {
                    attMap.put(DRAGSEQ, i - 1);
                } else if (i == startIndex) {
                    attMap.put(DRAGSEQ, destinationIndex - 1);
                }
            }
        }

        // Moving up, with start 3 and destination 1: item 3 becomes 1, items 1 and 2 become 2 and
        // 3, giving order 0,3,1,2,4. Equal indexes change nothing but are still saved below.
        if (destinationIndex < startIndex) {
            for (int i = 0; i < attachmentData.size(); i++) {
                Map<String, Object> attMap = attachmentData.get(i);
                if (i == startIndex) {
                    attMap.put(DRAGSEQ, destinationIndex);
                } else if (i >= destinationIndex && i < startIndex) {
                    attMap.put(DRAGSEQ, i + 1);
                }
            }
        }
        refreshAttDragSeq(attachmentData);
    }

	/**
	 * Splits the list by whether attPkId is present. Saved attachments have their dragseq stored
	 * through the service helper. Attachments without attPkId exist only in the page cache, so
	 * their list replaces this control's cache entry, and only when it is not empty.
	 */
	private void refreshAttDragSeq(List<Map<String, Object>> attachmentData) {
		Map<Boolean, List<Map<String, Object>>> groupByAttPkId = attachmentData.stream()
				.collect(Collectors.groupingBy(i -> i.get("attPkId") == null));
		AttachmentServiceHelper.saveDragSeq(groupByAttPkId.get(false));
		if (CollectionUtils.isNotEmpty(groupByAttPkId.get(true))) {
			setAttPageCache(groupByAttPkId.get(true));
		}
	}

	@SuppressWarnings("unchecked")
	
	private void setPreviewUrl(Map<String, Object> attachMap) {
		String previewUrl = null;
		boolean enablePreView = getAttachmentModel().ablePreView(attachMap);
		boolean enableYzjPreview = enableYzjPreview();
		String url = String.valueOf(attachMap.get(ATT_URL));

		if (StringUtils.isBlank(attachMap.get(PREVIEWURL)) && enablePreView) {
			previewUrl = getAttachmentModel().getTempFilePreviewUrl(url);

			if ((getView() instanceof IMobileView) && !String.valueOf(previewUrl).contains("&kdedcba=")) {
				previewUrl = EncreptSessionUtils.encryptSession(previewUrl);
			}
			if (enableYzjPreview && (getView() instanceof IMobileView)) {
				previewUrl = genYzjMobPreviewUrl(previewUrl);
			}
		}

		// OnlyOffice
		if(StringUtils.isNotBlank(url) && enablePreView && AttachmentPreviewUtil.isOnlyOfficePreView()){
			// Adds a separate onlyOfficeDownloadUrl entry built from the url and the map's
			// entityNum; this does not depend on whether previewurl was blank.
			attachMap.put("onlyOfficeDownloadUrl", AttachmentPreviewUtil.setOnlyOfficeDownloadUrl(url,String.valueOf(attachMap.get(ENTITY_NUM))));
		}

		if (!StringUtils.isBlank(previewUrl)) {
			attachMap.put(PREVIEWURL, previewUrl);
		}
	}

	/**
	 * Maps with no entry in the shared cache are left unchanged.
	 */
	private void setLocalId(Map<String, Object> attach, String tempFileId) {
		String localId = (String) redisCache.get(LOCAL_ID_KEY + tempFileId);
		if (localId == null) {
			return;
		}
		attach.put("localId", localId);
	}

	private void removeCacheUploadingAttachs(List<Map<String, Object>> attachs) {
		String cacheKey = "UploadingAtt" + getView().getPageId();
		// Unlike uploadResult, every given uid is removed regardless of status; with no cached
		// list the empty result just clears the key.
		List<String> uploadingAttList = new ArrayList<>();
		IPageCache cache = getView().getService(IPageCache.class);
		String uploadingAttJson = cache.get(cacheKey);
		if (uploadingAttJson != null) {
			uploadingAttList = SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
		}

		for (Map<String, Object> attach : attachs) {
			uploadingAttList.remove(attach.get(ATT_UID));
		}

		if (uploadingAttList.size() == 0) {
			cache.remove(cacheKey);
		} else {
			cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
		}
	}

	/**
	 * 封装附件实体
	 */
	private List<AttachmentInfo> packageAttachmentInfoList(List<Map<String, Object>> attachs) {

		
		// Builds one AttachmentInfo per map in list order. Each map must hold a "size" whose text
		// parses as a long, so both a number and a numeric string work. Any attPkId must be a Long
		// or null.
		List<AttachmentInfo> resultList = new ArrayList<>(attachs.size());
		// Shared across iterations: a map with neither createdate nor uploadTime takes the
		// previous map's time, e.g. createdate 1000L then no date gives 1000 for both, and the
		// first map with no date gets the current time.
		Date createTime = new Date();
		RequestContext rc = RequestContext.get();
		for (int i = 0; i < attachs.size(); i++) {
			Map<String, Object> attMap = attachs.get(i);
			AttachmentInfo attachmentInfo = new AttachmentInfo();

			attachmentInfo.setAttSourceType(AttachmentType.attachmentpanel);
			attachmentInfo.setAttKey(this.getKey());
			FormConfig formConfig = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName());
			String entityNum = formConfig.getEntityTypeId();
			String appId = formConfig.getAppId();
			// The form configuration's entity number wins; the map's entityNum is used only when
			// the configuration has none.
			attachmentInfo.setEntityNum(entityNum != null ? entityNum : (String) attMap.get(ENTITY_NUM));

			attachmentInfo.setBillPkId((String) attMap.get(BILL_PK_ID));
			attachmentInfo.setAttPkId((Long) attMap.get("attPkId"));
			attachmentInfo.setExt((String) attMap.get("type"));
			attachmentInfo.setFileName((String) attMap.get(NAME));
			attachmentInfo.setFileSize(Long.parseLong(attMap.get("size").toString()));
			attachmentInfo.setDownloadUrl(attMap.get(ATT_URL) == null ? "" : (String) attMap.get(ATT_URL));
			// The preview url is the download url with "download.do" replaced by "preview.do"; an
			// empty download url gives an empty preview url.
			attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace("download.do", "preview.do"));
			attachmentInfo.setMark(attMap.get(DESCRIPTION) == null ? "" : (String) attMap.get(DESCRIPTION));
			attachmentInfo.setAppId(appId);

			attachmentInfo.setFieldType(FieldType.AttachmentPanel);
			attachmentInfo.setFieldKey(this.getKey());
			// 附件上传创建时间
			if (attMap.containsKey("createdate")) {
				createTime = new Date();
				Object createdate = attMap.get("createdate");
				if (createdate instanceof Date) {
					createTime = (Date) createdate;
				}
				if (createdate instanceof Long) {
					createTime = new Date(((Long) createdate).longValue());
				}
			}
			if (attMap.containsKey("uploadTime")) {
				createTime = new Date((Long) attMap.get("uploadTime"));
			}
			attachmentInfo.setCreateTime(createTime);
			attachmentInfo.setCreateUserId(rc.getUserId());
			attachmentInfo.setModifyTime(createTime);
			
			String billno = "";
	        MainEntityType dataEntityType = getModel().getDataEntityType();
	        if (dataEntityType instanceof BillEntityType) {
	        	if (StringUtils.isNotBlank(((BillEntityType)dataEntityType).getBillNo())){
	        		billno = getModel().getDataEntity().getString(((BillEntityType)dataEntityType).getBillNo());
	        	}
			}
			attachmentInfo.setBillno(billno);
			boolean isWeb = !("mobile".equals(RequestContext.get().getClient())) && !(getView() instanceof IMobileView);
			attachmentInfo.setClient(isWeb ? "web" : "mobile");
			resultList.add(attachmentInfo);
		}
		return resultList;
	}


    /**
     * Applies the manager service's flags to the maps. Data is only paired by index when both
     * lists have equal length. The visible string holds preview, download, rename and delete flags
     * in that order, so true, false, true, true gives "1011".
     */
    private List<Map<String, Object>> packageAttachmentMapList(List<AttachmentInfo> attachmentInfoList,
			List<Map<String, Object>> data) {
        boolean visible = true;
        boolean enable = true;

		for (int i = 0; i < attachmentInfoList.size(); i++) {
			AttachmentInfo attachmentInfo = attachmentInfoList.get(i);
            if (data != null && data.size() == attachmentInfoList.size()) {
                Map<String, Object> attachmentMap = data.get(i);
				String visiablePreview = attachmentInfo.isVisiablePreview() ? "1" : "0";
				String visiableDownload = attachmentInfo.isVisiableDownload() ? "1" : "0";
				String visiableRename = attachmentInfo.isVisiableRename() ? "1" : "0";
				String visiableDelete = attachmentInfo.isVisiableDelete() ? "1" : "0";
				attachmentMap.put("visible", visiablePreview + visiableDownload + visiableRename + visiableDelete);
				attachmentMap.put("hiddenBtn", attachmentInfo.getHiddenBtn());
				Object attPkId = attachmentMap.get("attPkId");
				attachmentMap.put("attPkIdStr", attPkId == null ? null : attPkId.toString());

            }
            // Only the first info that reports not visible, or not enabled, changes the control;
            // later ones are skipped because the local flag is already false. With null data, the
            // placeholder info can still hide or disable the panel.
            if (visible && !attachmentInfo.isVisible()) {
                visible = false;
                getView().setVisible(visible, attachmentInfo.getAttKey());
            }
            if (enable && !attachmentInfo.isEnable()) {
                enable = false;
                getView().setEnable(enable, attachmentInfo.getAttKey());
            }
        }
        return data;
    }

	/**
	 * Only answers whether the client may go on; nothing is removed here. The client's
	 * beforeRemove always receives canRemove and the uid, plus msg when a listener cancelled with
	 * a non-blank message. A failed permission check sends no answer.
	 */
	public void beforeRemove(Map<String, Object> attach) {
		
		String entityNum = AttachmentKit.getPermissionEntityNum(getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(getView());
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId, "2NJ5YJOIS+MJ",
				getView(), true, getKey(), this.clientViewProxy);
		if (!hasPermission) {
			return;
		}
		
		BeforeAttachmentRemoveEvent evt = new BeforeAttachmentRemoveEvent(this, attach);
		for (BeforeAttachmentRemoveListener l : beforeRemoveListeners) {
			l.beforeAttachmentRemove(evt);
		}

		Map<String, Object> removeResult = new HashMap<>();
		if (evt.isCancel()) {
			removeResult.put(CAN_REMOVE, Boolean.FALSE);
			removeResult.put(ATT_UID, attach.get(ATT_UID));
			if (StringUtils.isNotBlank(evt.getMsg())) {
				removeResult.put(ATT_MSG, evt.getMsg());
			}
			clientViewProxy.invokeControlMethod(this.getKey(), "beforeRemove", new Object[] { removeResult });
		} else {
			removeResult.put(CAN_REMOVE, Boolean.TRUE);
			removeResult.put(ATT_UID, attach.get(ATT_UID));
			clientViewProxy.invokeControlMethod(this.getKey(), "beforeRemove", new Object[] { removeResult });
		}
	}

	/**
	 * Records a download or preview done on the client. Only attachments whose uid is in the "uid"
	 * list are used, and that list must not be null.
	 */
	public void attachOperationCount(Map<String, Object> args) {
		String operationType = (String) args.get("operationType");
		String entityNum = AttachmentKit.getPermissionEntityNum(getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(getView());
		List<String> uids = (List<String>) args.get("uid");
		List<Map<String, Object>> targetAttachments = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> atts = this.getAttachmentData();
		for (Map<String, Object> att : atts) {
			if (uids.contains(att.get(ATT_UID))) {
				targetAttachments.add(att);
			}
		}
		// Only an operationType of exactly "preview" is recorded as PreView; every other value is
		// recorded as Download.
		AttachmentOpType attachmentOpType = AttachmentOpType.Download;
		switch (operationType) {
		case "preview":
			attachmentOpType = AttachmentOpType.PreView;
			break;
		default:
		}
		IAttachmentManagerService managerService = (IAttachmentManagerService)ServiceFactory
				.getService(I_ATTACHMENT_MANAGER_SERVICE);
		List<AttachmentInfo> infos = packageAttachmentInfoList(targetAttachments);
		// Any operationType containing "download" takes this branch. A value that is neither this
		// nor "preview" skips permission checks and listeners and is only recorded below.
		if (operationType.contains("download")) {
			boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
					"2NJ5XVVCMBCL", getView(), true, getKey(), this.clientViewProxy);
			if (!hasPermission) {
				return;
			}
			AttachmentDownLoadEvent evt = new AttachmentDownLoadEvent(this, targetAttachments);
			for (AttachmentDownloadListener l : downloadListener) {
				l.attachmentAfterDownload(evt);
			}
			StringBuilder sb = new StringBuilder();
			if (!(getView() instanceof IMobileView)) {
				for (Map<String, Object> att : targetAttachments) {
					// Only urls with a path= part are checked: the decoded path is looked up in
					// the attachment file service. Missing files are listed by name, e.g.
					// "[a.pdf][b.doc]", in one tip on non-mobile views.
					String[] urlArr = ((String) att.get(ATT_URL)).split("path=");
					try {
						if (urlArr.length > 1 && !FileServiceFactory.getAttachmentFileService()
								.exists(URLDecoder.decode(urlArr[1], "utf-8"))) {
							sb.append('[').append(att.get(NAME)).append(']');
						}
					} catch (Exception e) {
						// Any failure while checking existence is rethrown as storageFileNotExist,
						// ending the call before afterDoOperation.
						throw new KDException(BosErrorCode.storageFileNotExist, new Object[] { e.getMessage() });
					}
				}
				if (sb.length() > 0) {
					getView().showTipNotification(String.format(ResManager.loadKDString("附件%s已不存在",
							"AttachmentPanel_0", "bos-svc-metadata", new Object[0]), new Object[] { sb.toString() }));
				}
			}
		} else if ("preview".equals(operationType)) {
			boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
					"2NJ5VA7D2ONF", getView(), true, getKey(), this.clientViewProxy);
			if (!hasPermission) {
				return;
			}
			AttachmentPreviewEvent evt = new AttachmentPreviewEvent(this, targetAttachments);
			for (AttachmentPreviewListener l : previewListener) {
				l.attachmentAfterPreview(evt);
			}
		}
		managerService.afterDoOperation(infos, attachmentOpType);
	}

	/**
	 * Removes one attachment after permission, manager-service and listener checks. A temp
	 * attachment is dropped from the page cache, and from the temp-file cache when its url is a
	 * temporary download. A saved one in a bill view is removed through the attachment model. The
	 * count is then refreshed, the client told, and the removal reported.
	 */
	public void remove(Map<String, Object> attach) {

		Object billPkId = AttachmentKit.getPermissionBillPkId(getView());
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null,
				AttachmentKit.getPermissionEntityNum(getView()), billPkId, "2NJ5YJOIS+MJ", getView(), true, getKey(),
				this.clientViewProxy);
		if (!hasPermission) {
			return;
		}
		
		IAttachmentManagerService managerService = (IAttachmentManagerService)ServiceFactory
				.getService(I_ATTACHMENT_MANAGER_SERVICE);
		List<Map<String, Object>> attachs = new ArrayList<>();
		attachs.add(attach);
		// The list holds only the given map, so writes through attachMap and attach update the
		// same object.
		for (Map<String, Object> attachMap : attachs) {
			String entityNum = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName())
					.getEntityTypeId();
			attachMap.put(ENTITY_NUM, entityNum);

			Object pkValue = getModel().getDataEntity().getPkValue();
			attach.put(BILL_PK_ID, pkValue == null ? "" : pkValue.toString());
			String billno = "";
	        MainEntityType dataEntityType = getModel().getDataEntityType();
	        if (dataEntityType instanceof BillEntityType) {
	        	if (StringUtils.isNotBlank(((BillEntityType)dataEntityType).getBillNo())){
	        		billno = getModel().getDataEntity().getString(((BillEntityType)dataEntityType).getBillNo());
	        	}
			}
	        attach.put(ATT_BILLNO, billno);
		}
		List<AttachmentInfo> infos = packageAttachmentInfoList(attachs);
		Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Remove);
		// The service result must hold a Boolean under "enable"; when false, the text under
		// "cancleMsg" is shown as an error and nothing is removed.
		boolean enable = (boolean) result.get("enable");
		if (!enable) {
			this.getView().showErrorNotification((String)result.get("cancleMsg"));
			return;
		}
		
		UploadEvent evt = new UploadEvent(this, attach, this.getKey());
		for (UploadListener l : uploadListeners) {
			l.remove(evt);
		}
		// A listener cancel ends the call silently, after the manager service has already approved
		// it.
		if (evt.isCancel())
			return;
		IDataModel model = this.getModel();
		DynamicObject object = model.getDataEntity();
		Object pkId = object.getPkValue();
		boolean isTemp = false;
		List<Map<String, Object>> tempAtts = this.getAttPageCache();
		if (tempAtts != null) {
			for (Map<String, Object> tempAtt : tempAtts) {
				// The given map must carry a non-null uid. Breaking right after the removal ends
				// the loop before the iterator is used again on the changed list.
				if (attach.get(ATT_UID).equals(tempAtt.get(ATT_UID))) {
					tempAtts.remove(tempAtt);
					Object url = tempAtt.get(ATT_URL);
					if (StringUtils.isNotBlank(url) && url.toString().contains("tempfile/download.do?configKey")) {
						// 从临时文件缓存移除
						CacheFactory.getCommonCacheFactory().getTempFileCache().remove(url.toString());
					}
					isTemp = true;
					break;
				}
			}
		}
		// 临时附件更新页面缓存，单据界面的已保存附件通过附件模型删除
		if (isTemp) {
			setAttPageCache(tempAtts);
		} else if (this.getView() instanceof IBillView) {
			getAttachmentModel().remove(model, attach, getEntityId());
		}
		// 根据PkId设置附件数量
		setAttachmentCountFieldByPk(pkId, tempAtts);

		IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
		Map<String, Object> removeResult = new HashMap<>();
		removeResult.put("remove", Boolean.TRUE);
		removeResult.put(ATT_UID, attach.get(ATT_UID));
		clientViewProxy.invokeControlMethod(this.getKey(), "removeAttachment", new Object[] { removeResult });

		managerService.afterDoOperation(infos, AttachmentOpType.Remove);
		for (UploadListener l : uploadListeners) {
			l.afterRemove(evt);
		}
	}

	/**
	 * Packs the arguments under the keys mark(Map) reads: uid and content.
	 */
	public void mark(String uid, String description) {
		Map<String, Object> params = new HashMap<>();
		params.put(ATT_UID, uid);
		params.put("content", description);
		this.mark(params);
	}

	@SuppressWarnings("unchecked")
	
	public void mark(Map<String, Object> params) {

		String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId, "2NJ5ZK67OB2T",
				this.getView(), true, getKey(), this.clientViewProxy);
		if (!hasPermission) {
			return;
		}
		
		// Both uid and content are required; attPkId is optional and passed on as given.
		String uid = params.get(ATT_UID).toString();
		String description = params.get("content").toString();
		String attPkId = null;
		if (null != params.get("attPkId")) {
			attPkId = params.get("attPkId").toString();
		}
		boolean isTemp = false;
		List<Map<String, Object>> attachs = new ArrayList<>();
		List<Map<String, Object>> tempAtts = this.getAttPageCache();
		if (tempAtts != null && tempAtts.size() > 0) {
			for (Map<String, Object> tempAtt : tempAtts) {
				if (uid.equals(tempAtt.get(ATT_UID))) {
					tempAtt.put(DESCRIPTION, description);
					isTemp = true;
					attachs.add(tempAtt);
					break;
				}
			}
		}
		if (!isTemp) {
			List<Map<String, Object>> listData = getAttachmentData();
			for (Map<String, Object> att : listData) {
				if (uid.equals(att.get(ATT_UID))) {
					att.put(DESCRIPTION, description);
					attachs.add(att);
					break;
				}
			}
		}
		
		// When the uid matches nothing, infos is empty and the non-temp path below still runs with
		// the given uid.
		List<AttachmentInfo> infos = packageAttachmentInfoList(attachs);
		IAttachmentManagerService managerService = (IAttachmentManagerService)ServiceFactory
				.getService(I_ATTACHMENT_MANAGER_SERVICE);
		Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Mark);
		boolean enable = (boolean) result.get("enable");
		if (!enable) {
			this.getView().showErrorNotification((String)result.get("cancleMsg"));
			return;
		}
		
		AttachmentMarkEvent evt = new AttachmentMarkEvent(this, uid, description);
		for (AttachmentMarkListener l : markListeners) {
			l.mark(evt);
		}
		if (!isTemp) {
            this.getAttachmentModel().mark(uid, description, attPkId);
		} else {
			// The cached list was deserialized, so editing its map is not kept until the whole
			// list is written back.
			setAttPageCache(tempAtts);
		}
		Map<String, Object> parameters = new HashMap<>();
		parameters.put(ATT_UID, uid);
		parameters.put(DESCRIPTION, description);
		parameters.put("attPkId", attPkId);
		IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(this.getKey(), "mark", new Object[] { parameters });
		
		managerService.afterDoOperation(infos, AttachmentOpType.Mark);
	}

	/**
	 * Packs the arguments under the keys rename(Map) reads: uid and content.
	 */
	public void rename(String uid, String name) {
		Map<String, Object> params = new HashMap<>();
		params.put(ATT_UID, uid);
		params.put("content", name);
		this.rename(params);
	}

	@SuppressWarnings("unchecked")
	
	public void rename(Map<String, Object> params) {

		String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId, "2NJ5W8AA040D",
				this.getView(), true, getKey(), this.clientViewProxy);
		if (!hasPermission) {
			return;
		}
		
		String name = params.get("content").toString();
		String uid = params.get(ATT_UID).toString();
		String attPkId = null;
		if (null != params.get("attPkId")) {
			attPkId = params.get("attPkId").toString();
		}

		if (!name.contains(".")) {
			return;
		}

		String speSymbol = getAttachmentModel().checkSpeSymbol(name);
		if (StringUtils.isNotBlank(speSymbol)) {
			getView().showTipNotification(String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。",
					"AttachmentPanel_18", "bos-svc-metadata", new Object[0]), new Object[] { speSymbol }));
			return;
		}

		// Base and extension are split at the last dot: "a.b.txt" gives base "a.b" and extension
		// "txt". The trimmed base is used only for the checks and for truncation; a name of 255
		// chars or fewer is stored as given.
		String ext = name.substring(name.lastIndexOf('.') + 1);
		String fileName = name.substring(0, name.lastIndexOf('.'));
		fileName = fileName.trim();

		for (String symbol : SPECIAL_SYMBOLARRAY) {
			if (fileName.contains(symbol)) {
				return;
			}
		}
		if (StringUtils.isBlank(fileName)) {
			return;
		}
		// 根据文件名长度最大 255 ， 计算 fileName 最大长度
		if (name.length() > 255) {
			fileName = fileName.substring(0, 255 - ext.length() - 1);
			name = fileName + "." + ext;
		}

		boolean isTemp = false;
		List<Map<String, Object>> attachs = new ArrayList<>();
		List<Map<String, Object>> tempAtts = this.getAttPageCache();
		if (tempAtts != null && tempAtts.size() > 0) {
			for (Map<String, Object> tempAtt : tempAtts) {
				if (uid.equals(tempAtt.get(ATT_UID))) {
					String oldName = (String) tempAtt.get(NAME);
					// The old extension is the text after the old name's last dot, compared
					// case-sensitively: old "a.PDF" and new "b.pdf" return silently without
					// renaming.
					String oldExt = "." + oldName.substring(oldName.lastIndexOf('.') + 1);
					// 检查扩展名是否改变
					if (!name.endsWith(oldExt)) {
						return;
					}
					tempAtt.put(NAME, name);
					isTemp = true;
					attachs.add(tempAtt);
					break;
				}
			}
		}
		if (!isTemp) {
			List<Map<String, Object>> listData = getAttachmentData();
			for (Map<String, Object> att : listData) {
				if (uid.equals(att.get(ATT_UID))) {
					String oldName = (String) att.get(NAME);
					String oldExt = "." + oldName.substring(oldName.lastIndexOf('.') + 1);
					
					if (!name.endsWith(oldExt)) {
						return;
					}
					
					att.put(NAME, name);
					attachs.add(att);
					break;
				}
			}
		}

		List<AttachmentInfo> infos = packageAttachmentInfoList(attachs);
		IAttachmentManagerService managerService = (IAttachmentManagerService)ServiceFactory
				.getService(I_ATTACHMENT_MANAGER_SERVICE);
		Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Rename);
		boolean enable = (boolean) result.get("enable");
		if (!enable) {
			this.getView().showErrorNotification((String)result.get("cancleMsg"));
			return;
		}
		
		if (!isTemp) {
			getAttachmentModel().rename(uid, name, attPkId);
		} else {
			setAttPageCache(tempAtts);
		}
		Map<String, Object> parameters = new HashMap<>();
		parameters.put(ATT_UID, uid);
		parameters.put(NAME, name);
		parameters.put("attPkId", attPkId);
		IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(this.getKey(), "rename", new Object[] { parameters });
		
		managerService.afterDoOperation(infos, AttachmentOpType.Rename);
	}

	/**
	 * Sends a list to the client as the panel's data. The manager service first sees one
	 * AttachmentInfo per map, or one placeholder info when the list is null or empty. The
	 * placeholder lets the service still decide visibility and enablement for an empty panel. The
	 * infos it returns are then applied to the maps.
	 */
	@KSMethod
	
	public void bindData(List<Map<String, Object>> data) {
		IAttachmentManagerService managerService = (IAttachmentManagerService)ServiceFactory
				.getService(I_ATTACHMENT_MANAGER_SERVICE);
		List<AttachmentInfo> infos;
		if (data != null && data.size() > 0) {
			infos = packageAttachmentInfoList(data);
		} else {
			infos = new ArrayList<>(1);
			AttachmentInfo attachmentInfo = new AttachmentInfo();
			attachmentInfo.setAttSourceType(AttachmentType.attachmentpanel);
			String entityNum = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName())
					.getEntityTypeId();
			attachmentInfo.setEntityNum(entityNum);
			attachmentInfo.setAttKey(getKey());
			Object pkValue = this.getModel().getDataEntity().getPkValue();
			attachmentInfo.setBillPkId(pkValue == null ? "" : pkValue.toString());
			boolean isWeb = !("mobile".equals(RequestContext.get().getClient())) && !(getView() instanceof IMobileView);
			attachmentInfo.setClient(isWeb ? "web" : "mobile");
			// The placeholder is marked with writeMapping false; with no record data it carries
			// only entity, key, record id and client.
			attachmentInfo.setWriteMapping(false);
			infos.add(attachmentInfo);
		}
		infos = managerService.beforeSendData(infos);
		packageAttachmentMapList(infos, data);

		// These steps change the maps in place before they are sent: botp urls are made full,
		// mobile views get md5 and a download url, and Long creation times get a display string.
		if (data != null) {
			for (Map<String, Object> attachmentMap : data) {
				dealBotpUrl(attachmentMap);
				putMd5AndUrlForMobile(attachmentMap);
			}
			//获取上传时间
			addCreateTimeStr(data);
		}

		IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
		Map<String, String> customParameterFromCache = SystemParamServiceHelper
				.loadCustomParameterFromCache(new CustomParam());
		// parseBoolean is case-insensitive, so "TRUE" also enables this log; a missing parameter
		// leaves it off.
		if (Boolean.parseBoolean(customParameterFromCache.get("Attachment_LOG_EXT"))) {
			log.info("kd.bos.form.control.AttachmentPanel.bindData() --- " + SerializationUtils.toJsonString(data));
		}
		clientViewProxy.setEntryProperty(this.getKey(), "data", data);

		if(AttachmentManageUtil.needEncrypt(view,false)){
			AttachmentManageUtil.addAction(clientViewProxy, getView());
		}

	}

	/**
	 * Formats with the user's time zone; a createdate held as Date or missing is skipped.
	 */
	private void addCreateTimeStr(List<Map<String, Object>> data) {
		for (Map<String, Object> attachmentMap : data) {
			Object time = attachmentMap.get("createdate");
			if (time instanceof Long) {
				String createTimeStr =
						KDDateFormatUtils.getDateTimeFormat(KDDateUtils.getUserTimeZone()).format(time);
				attachmentMap.put("createtimestr", createTimeStr);
			}
		}
	}

	/**
	 * Only mobile views are changed. The md5 is computed first and the url is then replaced by a
	 * download url; an IOException is logged and the remaining step skipped.
	 */
	private void putMd5AndUrlForMobile(Map<String, Object> att) {
		if (getView() instanceof IMobileView) {
			try {
				String url = (String) att.get(ATT_URL);
				att.put(ATT_MD5, AttachmentManageUtil.getAttMd5(att, FileSource.ATTACHMENT_PANEL.getCode()));
				att.put(ATT_URL, FileServiceExtensionUtil.getDownloadUrl(url));
			} catch (IOException e) {
				log.error("获取文件MD5值失败 ： " + att.get(ATT_URL));
			}
		}
	}

	/**
	 * Acts only when tempBotpAttachment is Boolean true. If UrlUtil.getParam finds a non-empty
	 * path parameter in the url, the map is left as is. Otherwise non-blank url and previewurl are
	 * replaced by full urls from UrlService.
	 */
	private static void dealBotpUrl(Map<String, Object> attachmentMap) {
		if (null != attachmentMap.get("tempBotpAttachment") && attachmentMap.get("tempBotpAttachment") instanceof Boolean && ((Boolean)attachmentMap.get("tempBotpAttachment"))) {
			log.info("attachment data is from botp");
			String url = (String)attachmentMap.get(ATT_URL);
			String previewUrl = (String)attachmentMap.get(PREVIEWURL);
			String path = UrlUtil.getParam(url, "path");
			if (!StringUtils.isEmpty(path)){
				return;
			}
			if(StringUtils.isNotBlank(url)) {
				attachmentMap.put(ATT_URL, UrlService.getAttachmentFullUrl(url));
			}
			if(StringUtils.isNotBlank(previewUrl)){
				attachmentMap.put(PREVIEWURL, UrlService.getAttachmentPreviewUrl(previewUrl));
			}
		}
	}
	/**
	 * Load entry point. Permissions for all operations are queried into the page cache first, then
	 * the view permission is checked; without it the method returns before data is loaded or
	 * super.bindData runs. Loading also writes the count field. Duplicate dragseq values are
	 * repaired before sorting, so the sort works on fixed sequences.
	 */
	@Override
	@SuppressWarnings("unchecked")
	
	public void bindData(BindingContext bctx) {
		IPageCache pageCache = this.getView().getPageCache();
		long currUserId = RequestContext.get().getCurrUserId();
		String entityNum = AttachmentKit.getPermissionEntityNum(getView());
		FilePremissionUtil.allPermissionQuery(pageCache, getKey(), currUserId, entityNum, clientViewProxy, getView());
		
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNum,  "2NJ6+I0X0CJ8", getView(), false, getKey(),clientViewProxy);
		if (!hasPermission) {
			return;
		}
		
		List<Map<String, Object>> data = getListData();
		setInitDragSeq(data);
		resortAtt(data);
		bindData(data);

		clientViewProxy.invokeControlMethod(this.getKey(), "setCollapse",
				new Object[] { isDefaultCollapse() && data.isEmpty() });

		super.bindData(bctx);
	}

	/**
	 * Every map must carry an Integer dragseq when drag sorting is on.
	 */
	private void resortAtt(List<Map<String, Object>> data) {
		if (this.dragAtm) {
			data.sort(Comparator.comparingInt(o -> (Integer) o.get(DRAGSEQ)));
		}
	}

	/**
	 * Counts maps whose dragseq is 0, stopping at two. Three attachments all at 0 are renumbered
	 * 0,1,2 in current order and saved, while [0,2,2] has only one zero and is left alone.
	 */
	private void setInitDragSeq(List<Map<String, Object>> data) {
		// DRAGSEQ 存在 2个 0
		boolean needInitSeq = data.stream()
				.filter(att -> att.get(DRAGSEQ) != null && Integer.parseInt(att.get(DRAGSEQ).toString()) == 0).limit(2)
				.count() > 1;
		// 存在重复的 dragseq 时按当前顺序重新初始化并保存
		if (needInitSeq) {
			for (int i = 0; i < data.size(); i++) {
				data.get(i).put(DRAGSEQ, i);
			}
			AttachmentServiceHelper.saveDragSeq(data);
		}
	}

	@KSMethod
	
	public void addAttachOperaBtn(List<AttachBtnOption> buttons) {
		// The button options go to the client unchanged; clicks come back through
		// attachOperaClick.
		clientViewProxy.invokeControlMethod(this.getKey(), "addAttachOperaBtn", new Object[] { buttons });
	}

	@KSMethod
	@SuppressWarnings("unchecked")
	public void attachOperaClick(Map<String, Object> paras) {
		// operaKey and the raw args object are passed to each listener as received.
		String operaKey = (String) paras.get("operaKey");
		Object attachmentInfo = paras.get("args");

		AttachmentOperaClickEvent e = new AttachmentOperaClickEvent(this, operaKey, attachmentInfo);
		for (AttachmentOperaClickListener l : operaClickListener) {
			l.attachmentOperaClick(e);
		}
	}

	/**
	 * Returns temp attachments only when the record is new, meaning no primary key, a blank key or
	 * key 0L. Otherwise it returns saved attachments from the model followed by the cached temp
	 * ones. On mobile views with the yzjpreview setting, the mobile flag is added to every
	 * non-blank previewurl. Changes to the returned maps are not kept unless a caller writes them
	 * back.
	 */
	public List<Map<String, Object>> getAttachmentData() {

		IDataModel model = this.getModel();
		ISimpleProperty priKey = model.getDataEntityType().getPrimaryKey();
		Object pkId = priKey == null ? Long.valueOf(0L) : model.getDataEntity().get(priKey);
		if (StringUtils.isBlank(pkId) || (pkId instanceof Long && ((Long) pkId).longValue() == 0L)) {
			// 新单没有已保存的附件
			return this.getAttPageCache();
		}
		boolean isMobileView = (getView() instanceof IMobileView);
		List<Map<String, Object>> data = this.getAttachmentModel().getData(model, this.getKey(), this.entityId, isMobileView, this.getDragAtm());
		List<Map<String, Object>> tempAtts = this.getAttPageCache();
		data.addAll(tempAtts);
		IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
		Map<String, Object> setting = service.getAttSetting();
		if (Boolean.parseBoolean(String.valueOf(setting.get("yzjpreview"))) && isMobileView) {
			for (Map<String, Object> att : data) {
				if (StringUtils.isBlank(att.get(PREVIEWURL))) {
					continue;
				}
				att.put(PREVIEWURL, genYzjMobPreviewUrl(att.get(PREVIEWURL).toString()));
			}
		}
		return data;
	}

	/**
	 * Assumes the url already has a query string: "x?id=1" becomes "x?id=1&isMobClient=true".
	 */
	private String genYzjMobPreviewUrl(String url) {
		return url + "&isMobClient=true";
	}

	/**
	 * The count field is set from one load of attachment data, and a second load is returned with
	 * type and preview url added. Names that are blank or have no dot are left without these.
	 */
	private List<Map<String, Object>> getListData() {
		if (StringUtils.isNotBlank(this.attachmentCountField)) {
			this.getModel().setValue(this.attachmentCountField, this.getAttachmentData().size());
		}

		List<Map<String, Object>> listData = this.getAttachmentData();
		for (Map<String, Object> att : listData) {
			Object name = att.get(NAME);
			if (StringUtils.isBlank(name)) {
				continue;
			}
			String fileName = String.valueOf(name);
			if (fileName.lastIndexOf('.') < 0) {
				continue;
			}
			String type = fileName.substring(fileName.lastIndexOf('.') + 1);
			att.put("type", type);
			setPreviewUrl(att);
		}
		return listData;
	}

	/**
	 * Reads the setting on each call; a missing value becomes "null" and counts as false.
	 */
	private boolean enableYzjPreview() {
		IAttachmentService service = ServiceFactory
				.getService(IAttachmentService.class);
		Map<String, Object> setting = service.getAttSetting();
		return Boolean.parseBoolean(String.valueOf(setting.get("yzjpreview")));
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getAttPageCache() {
		IPageCache cache = getView().getService(IPageCache.class);
		String cacheJsonString = cache.get(TAMP_ATT_CACHE + getView().getPageId());
		if (!StringUtils.isEmpty(cacheJsonString)) {
			Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
			List<Map<String, Object>> tempAtts = (List<Map<String, Object>>) attachmentInfo.get(this.getKey());
			if (tempAtts != null) {
				return tempAtts;
			}
		}
		return new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	private void setAttPageCache(List<Map<String, Object>> tempAtts) {
		IPageCache cache = getView().getService(IPageCache.class);
		String cacheJsonString = cache.get(TAMP_ATT_CACHE + getView().getPageId());
		Map<String, Object> attachmentInfo = new HashMap();
		if (!StringUtils.isEmpty(cacheJsonString)) {
			attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
		}
		attachmentInfo.put(this.getKey(), tempAtts);
		cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
		cache.put(TAMP_ATT_CACHE + getView().getPageId(), cacheJsonString);
	}

	@KSMethod
	
	public IAttachmentModel getAttachmentModel() {
		// Created from the class name through TypesContainer on first call only.
		if (attachmentModel == null) {
			attachmentModel = (IAttachmentModel) TypesContainer
					.createInstance("kd.bos.mvc.list.AttachmentModel");
		}
		return attachmentModel;
	}

	@KSMethod
	@SimplePropertyAttribute
	public String getAttachmentCountField() {
		return attachmentCountField;
	}

	@KSMethod
	public void setAttachmentCountField(String attachmentCountField) {
		this.attachmentCountField = attachmentCountField;
	}

	@KSMethod
	@SimplePropertyAttribute(name = "DefaultCollapse")
	public boolean isDefaultCollapse() {
		return defaultCollapse;
	}

	@KSMethod
	public void setDefaultCollapse(boolean defaultCollapse) {
		this.defaultCollapse = defaultCollapse;
	}

	@SimplePropertyAttribute
	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	@SimplePropertyAttribute
	public boolean getDragAtm() {
		return dragAtm;
	}

	public void setDragAtm(boolean dragAtm) {
		this.dragAtm = dragAtm;
	}

	@KSMethod
	public void setCollapse(boolean value) {
		// Changes only the client's current collapse state; setCollapseable instead updates the
		// control metadata "collapsible".
		clientViewProxy.invokeControlMethod(this.getKey(), "setCollapse", new Object[] { value });
	}

	@KSMethod
	public void setCollapseable(boolean value) {
		Map<String, Object> data = new HashMap<>();
		data.put("collapsible", Boolean.valueOf(value));
		this.getView().updateControlMetadata(this.getKey(), data);
	}

	/**
	 * 附件权限查询
	 */
	public void permissionQuery(Map<String, Object> args) {
		// Hands the client's arguments to AttachmentKit, which replies to this control through the
		// client proxy.
		AttachmentKit.permissionQuery(this.getKey(), args, this.getView(), this.clientViewProxy);
	}

	/**
	 * 需要加密时，下载前弹出加密表单
	 */
	public void beforeDownload(Map<String, Object> attach) {
		// With encryption, one form is shown either way. A fileInfo entry selects the
		// encryptDownloadAll callback with encryptType "3"; otherwise the callback is
		// encryptDownload and it gets the uid. methodKey carries this control's key into the
		// callback. Without encryption nothing happens here.
		if (AttachmentManageUtil.needEncrypt(this.getView(),false)) {
			FormShowParameter showParameter = AttachmentManageUtil.getFormParameterForEncrypt("0");
			Object fileInfo = attach.get("fileInfo");
			if (null != fileInfo) {
				showParameter.setCloseCallBack(
						new CloseCallBack("kd.bos.form.control.AttachmentPanelEncrypt", "encryptDownloadAll"));
				showParameter.setCustomParam("encryptType", "3");
			} else {
				Object uid = attach.get(ATT_UID);
				showParameter.setCloseCallBack(
						new CloseCallBack("kd.bos.form.control.AttachmentPanelEncrypt", "encryptDownload"));
				showParameter.setCustomParam(ATT_UID, uid);
			}
			showParameter.setCustomParam("methodKey", getKey());
			getView().showForm(showParameter);
		}
	}


	/**
	 * 使用新标签页的方式预览附件
	 */
	public void previewByNewTab(Map<String, Object> params) {
		// activedIndex must be an Integer. The permission result does not stop the preview: it
		// goes into the new-tab form parameters, and the form is shown either way.
		int activedIndex = (int) params.get("activedIndex");
		List<Map<String, Object>> attDatas = (List<Map<String, Object>>) params.get("panelData");

		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null,
				AttachmentKit.getPermissionEntityNum(getView()), AttachmentKit.getPermissionBillPkId(getView()),
				"2NJ5XVVCMBCL", getView(), false, getKey(), this.clientViewProxy);
		FormShowParameter formParameterForNewTab = AttachmentKit.getFormParameterForNewTab(attDatas, activedIndex,
				hasPermission);
		getView().showForm(formParameterForNewTab);
	}

}
