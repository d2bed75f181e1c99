/*
 * Server-side attachment field control that answers client events for upload, post-back of the
 * attachment list, delete, reorder, rename, mark, download, preview and encrypted download, and
 * turns them into model values, attachment-model and service calls, and client control method
 * calls. Uploads are tracked as a page-cache list of uids, filled by beforeUpload and drained by
 * uploadResult as final statuses arrive. postBack runs setBillProperty, deleteAttachments,
 * saveTempAttachments and setAttachmentIdString in that order. The last of these keeps a
 * uid-to-primary-key map in view state under a per-field, per-row key, and afterReOrder and delete
 * also read and write that map. getBindingValue builds the client list from bd_attachment objects
 * after permission checks and a pass through the attachment manager service, and most user
 * operations follow permission check, beforeDoOperation, listeners, change, afterDoOperation.
 */
package kd.bos.form.field;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.attachment.util.CacheKey;
import kd.bos.bill.IBillView;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IAttachmentFieldModel;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachBtnOption;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.AttachmentPreviewEvent;
import kd.bos.form.control.events.AttachmentPreviewListener;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.MapUtils;

/**
 * The field value is a collection of rows whose fbasedataid points to a bd_attachment object. Each
 * listener list belongs to one control instance and is filled only through the add methods below.
 */
@SdkPublic
@KSObject
@DataEntityTypeAttribute(name = "kd.bos.form.field.AttachmentEdit")
public class AttachmentEdit extends MulBasedataEdit implements IAttachmentEdit {

    private static final Log log = LogFactory.getLog(AttachmentEdit.class);
    /**
     * Property on attachment objects and key in client maps holding the front-end order.
     * afterReOrder writes it and clears it again, and setBillProperty fills it with the list index
     * when a map has none.
     */
    private static final String DRAG_SEQ = "dragseq";
    private static DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
            new DistributeCacheHAPolicy(true, true));
    /**
     * Resource project name passed to ResManager for the user-facing messages in rename and
     * getAttObjs.
     */
    private static final String BOS_SVC_METADATA = "bos-svc-metadata";
    private static final String ATT_DELETE = "delete";
    private static final String ATT_STATUS = "status";
    private static final String ATT_UID = "uid";
    private static final String ATT_UIDLIST = "uidList";
    private static final String ATT_URL = "url";
    private static final String ATT_TYPE = "type";
    private static final String ATT_SIZE = "size";
    private static final String ATT_PREVIEW_URL = "previewurl";
    private static final String ATT_TEMPFILE = "tempfile";
    private static final String ATT_CREATOR = "creator";
    private static final String ATT_DESCRIPTION = "description";
    private static final String ATT_NAME = "name";
    private static final String ATT_MD5 = "md5";
    private static final String ISCHANGED = "isChanged";
    private static final String ROW_INDEX = "rowIndex";
    private static final String ATT_MSG = "msg";
    private static final String CAN_REMOVE = "canRemove";
    private static final String CAN_UPLOAD = "canUpload";
    private static final String ATT_UPLOADING = "uploading";
    private static final String ATT_SUCCESS = "success";
    private static final String ATT_ERROR = "error";
    private static final String ATT_CANCEL = "canceled";
    /**
     * Stored status codes. getAttObjs maps A, B, C and D to the client words uploading, success,
     * error and canceled, and updateCancelAttStatus writes D for uploads the client canceled.
     */
    private static final String ATT_UPLOADING_STATUS = "A";
    private static final String ATT_SUCCESS_STATUS = "B";
    private static final String ATT_ERROR_STATUS = "C";
    private static final String ATT_CANCEL_STATUS = "D";
    /**
     * Form id of the modal upload page opened per grid row. When the current view is this form,
     * bill context is read from its custom params instead of the form config, and visibility is
     * applied to its attachmentfield control.
     */
    private static final String ATT_ENTRYGRID_UPLOADVIEW_FORMID = "bos_entryattach_upload";
    private static final String ATT_ENTRYGRID_CLOSEBACK_KEY = "entrygridattachment";
    /**
     * Form id that, like the entry upload form, takes bill context from custom params; with a
     * mobile parent view it also makes the client count as mobile.
     */
    private static final String ATT_FIELD_MOB = "bos_mobtb_attfield_upload";
    private static final String ATT_ENTITYID = "bd_attachment";
    private static final String ATT_ID = "id";
    /**
     * tempfile value for which getAttObjs rebuilds download and preview urls; setBillProperty also
     * uses it as the default filesource.
     */
    private static final int ATT_OFFICIAL = 1;
    private static final String ENTITY_NUM = "entityNum";
    private static final String LOG_ENTITY_NUM = "logEntityNum";
    private static final String LOG_APPID = "logAppId";
    private static final String APPID = "appid";
    private static final String BILL_PK_ID = "billPkId";
    private static final String ATT_KEY = "attKey";
    private static final String ATT_BILLNO = "billno";
    private static final String BILL_ENTRY_PKID = "billentrypkid";
    private static final String IS_FROM_SUB_ENTRY = "isFromSubEntry";
    /**
     * Preview urls are made from download urls by replacing this segment with PREVIEW_DO.
     */
    private static final String DOWNLOAD_DO = "download.do";
    private static final String PREVIEW_DO = "preview.do";
    /**
     * Name under which ServiceFactory returns the attachment manager service; every
     * beforeDoOperation, afterDoOperation and beforeSendData call here goes through it.
     */
    private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";
    /**
     * Split once on commas into the entries rename rejects in the base file name. The entries ..\
     * and ../ also reject relative path parts, and since comma is the separator a comma cannot be
     * one of them.
     */
    private static final String SPECIAL_SYMBOL = "/,\\,*,\",?,:,<,>,|,..\\,../";
    private static final String[] SPECIAL_SYMBOLARRAY = SPECIAL_SYMBOL.split(",");

    /**
     * Created on first use by getAttachmentModel; read it through that method, since the field
     * stays null until then.
     */
    private IAttachmentFieldModel attachmentModel;
    /**
     * Forwarded to the delete calls and to the entry upload view's custom params.
     */
    private String tableName;

    /**
     * Set to true by deleteAttachments once a removed map is gone from the posted list. Nothing in
     * this class sets it back to false, so after a first delete postBack and closedCallBack keep
     * treating the field as having had a delete.
     */
    private boolean hasDelete = false;

    /**
     * Listener lists run in insertion order; an entry added twice runs twice, because adding does
     * not filter duplicates.
     */
    protected List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList(10);
    protected List<BeforeAttachmentRemoveListener> beforeRemoveListeners = new ArrayList(10);

    protected List<AttachmentMarkListener> markListeners = new ArrayList(10);

    protected List<AttachmentDownloadListener> downloadListener = new ArrayList(10);

    protected List<AttachmentPreviewListener> previewListener = new ArrayList(10);

    protected List<AttachmentOperaClickListener> operaClickListener = new ArrayList(10);


    /**
     * These listeners get a BeforeAttachmentUploadEvent through AttachmentKit.fireBeforeUpload,
     * and only after beforeUpload's permission check passes.
     */
    @KSMethod
    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeUploadListeners.add(listener);
    }

    /**
     * Fired by beforeRemove after its permission check. A listener can cancel, and its message is
     * then sent to the client.
     */
    @KSMethod
    public void addBeforeRemoveListener(BeforeAttachmentRemoveListener listener) {
        beforeRemoveListeners.add(listener);
    }

    /**
     * Fired by mark after beforeDoOperation allows the change and before the model rows get the
     * new description.
     */
    @KSMethod
    public void addMarkListener(AttachmentMarkListener listener) {
        markListeners.add(listener);
    }

    /**
     * Fired by attachOperationCount for download-type operations once the permission check passes.
     */
    @KSMethod
    public void addDownloadListener(AttachmentDownloadListener listener) {
        downloadListener.add(listener);
    }

    /**
     * Fired by attachOperationCount when operationType is exactly preview and the permission check
     * passes.
     */
    @KSMethod
    public void addPreviewListener(AttachmentPreviewListener listener) {
        previewListener.add(listener);
    }

    /**
     * Fired by attachOperaClick with the operaKey and args taken from the client params.
     */
    @KSMethod
    public void addOperaClickListener(AttachmentOperaClickListener listener) {
        operaClickListener.add(listener);
    }

    /**
     * The model class is resolved by name at runtime, so it must be available when this is first
     * called; later calls reuse the same instance.
     */
    @KSMethod
    public IAttachmentFieldModel getAttachmentModel() {
        if (attachmentModel == null) {
            attachmentModel = (IAttachmentFieldModel) TypesContainer.createInstance("kd.bos.mvc.attachment.AttachmentFieldModel");
            return attachmentModel;
        }
        return attachmentModel;
    }

    /**
     * Read by deleteAttachments, deletePlainAtt and openEntryUploadView; header fields in non-bill
     * views ignore it.
     */
    @SimplePropertyAttribute
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The upload listeners run before the uids are cached, and the cache is filled after they
     * return. Empty input returns before any permission check, and a denied upload before the
     * listeners.
     */
    public void beforeUpload(List<Map<String, Object>> attachs) {
        // Nothing is cached and no listener runs for a null or empty list.
        if (CollectionUtils.isEmpty(attachs)) {
            return;
        }
        // Entity number and bill pk come from AttachmentKit for the current view. The check goes
        // through FilePremissionUtil with this field's key and client proxy, and remove, mark,
        // rename, download and preview use the same pattern with their own fixed permission item
        // ids.
        String entityNum = AttachmentKit.getPermissionEntityNum(getView());
        Object billPkId = AttachmentKit.getPermissionBillPkId(getView());
        if (!FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId, "2NJ5SR4NUEJ=",
                getView(), false, getKey(), clientViewProxy)) {
            return;
        }
        BeforeAttachmentUploadEvent evt = new BeforeAttachmentUploadEvent(this, attachs);
        AttachmentKit.fireBeforeUpload(getKey(), evt, beforeUploadListeners, clientViewProxy, getView());

        this.cacheUploadingAttachs(attachs);
    }

    /**
     * Adds each uid not yet present to the list and writes the whole list back as JSON. Example:
     * cached [a] and uploads with uids a and b give [a, b].
     */
    private void cacheUploadingAttachs(List<Map<String, Object>> attachs) {
        IPageCache cache = getView().getService(IPageCache.class);
        // The key holds only the page id, so all attachment fields on one page share this list.
        String cacheKey = "UploadingAtt" + getView().getPageId();
        List<String> uploadingAttList = this.getUploadingAttachCacheList(cache, cacheKey);
        for (Map<String, Object> attach : attachs) {
            if (!uploadingAttList.contains(attach.get(ATT_UID))) {
                uploadingAttList.add((String) attach.get(ATT_UID));
            }
        }
        cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
    }

    /**
     * Returns a new empty list when nothing is cached, so the caller can always add to it.
     */
    private List<String> getUploadingAttachCacheList(IPageCache cache, String cacheKey) {
        String uploadingAttJson = cache.get(cacheKey);
        if (uploadingAttJson != null) {
            return SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
        }
        return new ArrayList(10);
    }

    /**
     * Takes the client's per-file statuses; postBack also calls it last. Any status other than
     * uploading removes that uid from the pending list, and canceled files are collected so their
     * records get status D. Example: pending [a, b] with a success and b uploading leaves [b]; a
     * canceled and b error empties the list, removes the key and marks a. With no pending list
     * cached it returns at once, so neither cancel marking nor temp-file caching happens.
     */
    public void uploadResult(List<Map<String, Object>> attachs) {
        log.info("kd.bos.form.field.AttachmentEdit.uploadResult attachs : " + SerializationUtils.toJsonString(attachs));
        String cacheKey = "UploadingAtt" + getView().getPageId();
        IPageCache cache = getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get(cacheKey);
        if (uploadingAttJson == null) {
            return;
        }
        List<String> uploadingAttList = SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
        List<Map<String, Object>> cancelAtts = new ArrayList<>();
        for (Map<String, Object> attach : attachs) {
            if (!ATT_UPLOADING.equals(attach.get(ATT_STATUS))) {
                String attUid = (String) attach.get(ATT_UID);
                uploadingAttList.remove(attUid);
            }
            if (ATT_CANCEL.equals(attach.get(ATT_STATUS))) {
                cancelAtts.add(attach);
            }
            // 如果附件暂存到数据库，缓存额外信息
            AttachmentKit.cacheTempFileParam(attach, getView());
        }
        // An empty list removes the key, so later calls find nothing cached and return early.
        if (uploadingAttList.size() == 0) {
            cache.remove(cacheKey);
        } else {
            cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
        }
        this.updateCancelAttStatus(cancelAtts);
    }

    /**
     * Drops blank uids, loads the bd_attachment records whose uid is among the rest and sets
     * status D on each. Only records whose pk is a non-zero Long are passed to the update; others
     * are changed in memory but not saved.
     */
    private void updateCancelAttStatus(List<Map<String, Object>> cancelAttachments) {
        if (CollectionUtils.isEmpty(cancelAttachments)) {
            return;
        }
        List<String> uidAttachments = new ArrayList<>(cancelAttachments.size());
        for (Map<String, Object> cancelAttachment : cancelAttachments) {
            Object uid = cancelAttachment.get(ATT_UID);
            if (StringUtils.isNotBlank(uid)) {
                uidAttachments.add((String)uid);
            }
        }
        Map<Object, DynamicObject> cancelAttsByPk = BusinessDataServiceHelper.loadFromCache(ATT_ENTITYID,
                new QFilter[]{new QFilter(ATT_UID, "in", uidAttachments)});
        if (MapUtils.isEmpty(cancelAttsByPk)) {
            return;
        }
        Collection<DynamicObject> values = cancelAttsByPk.values();
        for (DynamicObject value : values) {
            value.set(ATT_STATUS, ATT_CANCEL_STATUS);
        }
        SaveServiceHelper.update(values.stream().filter(item -> item.getPkValue() instanceof Long && (Long) item.getPkValue() != 0)
                .toArray(DynamicObject[]::new));
    }

    /**
     * 回写值
     */
    @Override
    public void postBack(Object value, int rowIndex, int parentRowIndex) {
        log.info("kd.bos.form.field.AttachmentEdit.postBack value : " + SerializationUtils.toJsonString(value) + " , rowIndex : " + rowIndex
                + " , parentRowIndex : " + parentRowIndex);
        // The key includes parent row and row, so each row of an entry field keeps its own
        // uid-to-pk map in view state. getCacheKey also records the key in the field's key set.
        String cachekey = this.getCacheKey(parentRowIndex, rowIndex);
        List<Map<String, Object>> valueList = (List) value;

        // Bill context, client, filesource and dragseq must be on every map before deletion and
        // saving, because both steps pass the maps on to services.
        valueList = setBillProperty(valueList);

        // At most one map flagged delete is handled per call. On success it is removed from
        // valueList, so saveTempAttachments does not see it.
        List<Map<String, Object>> saveValue = this.deleteAttachments(valueList, cachekey, rowIndex);
        List<DynamicObject> attObjs = this.saveTempAttachments(saveValue);
        // The ids written to the model come from the view-state map merged with the saved objects,
        // ordered by dragseq where possible, not directly from valueList.
        this.setAttachmentIdString(value, attObjs, rowIndex, cachekey);
        // Runs after saving, so statuses in the same payload settle the uploading list and the
        // canceled records.
        this.uploadResult(valueList);

        // 删除附件后，不把附件字段标记为业务变更
        if (hasDelete) {
            // Only this field's ordinal loses its biz-changed flag; changes to other properties
            // keep theirs.
            int attIndex = getModel().getProperty(getFieldKey()).getOrdinal();
            getModel().getDataEntity().getDataEntityState().setBizChanged(attIndex, false);
        }
    }

    /**
     * Applies a client drag from startIndex to destinationIndex. It does nothing unless the
     * property or a dragAtm custom param enables dragging. Each attachment first gets its position
     * as dragseq, the moved range is shifted, the rows are sorted by dragseq, and the new id order
     * goes to the model through getCacheAttachIds before dragseq is cleared.
     */
    public void afterReOrder(Map<String, Object> reOrderInfo) {
        // 如果没有开启拖拽就退出
        AttachmentProp attachmentProp = (AttachmentProp) this.getProperty();
        // 如果没有开启拖拽而且参数状态为空就退出
        if (!attachmentProp.getDragAtm()) {
            // The custom param can enable dragging when the property does not; a missing value or
            // anything other than true ends the call.
            Object dragAtm = getView().getFormShowParameter().getCustomParam("dragAtm");
            if (dragAtm == null) {
                return;
            } else if (!Boolean.parseBoolean(dragAtm.toString())) {
                return;
            }
        }

        DynamicObjectCollection dynColl = this.getAttachColl(reOrderInfo);

        // Seeds dragseq with the current positions, so rows outside the moved range keep theirs.
        for (int i = 0; i < dynColl.size(); i++) {
            DynamicObject attDyn = dynColl.get(i).getDynamicObject("fbasedataid");
            attDyn.set(DRAG_SEQ, i);
        }

        int startIndex = (Integer) reOrderInfo.get("startIndex");
        int destinationIndex = (Integer) reOrderInfo.get("destinationIndex");

        // Downward move, example startIndex 1 and destinationIndex 3 on four rows: row 2 gets 1,
        // row 1 gets 2, rows 0 and 3 keep 0 and 3, so sorting gives 0, 2, 1, 3. destinationIndex
        // is the gap before that old index.
        if (destinationIndex > startIndex) {
            for (int i = 0; i < dynColl.size(); i++) {
                DynamicObject attDyn = dynColl.get(i).getDynamicObject("fbasedataid");
                if (startIndex < i && i < destinationIndex) {
                    attDyn.set(DRAG_SEQ, i - 1);
                } else if (i == startIndex) {
                    attDyn.set(DRAG_SEQ, destinationIndex - 1);
                }
            }
        }

        // Upward move, example startIndex 3 and destinationIndex 1 on four rows: row 3 gets 1,
        // rows 1 and 2 get 2 and 3, so the order becomes 0, 3, 1, 2. Equal indices enter neither
        // branch and leave the order as it was.
        if (destinationIndex < startIndex) {
            for (int i = 0; i < dynColl.size(); i++) {
                DynamicObject attDyn = dynColl.get(i).getDynamicObject("fbasedataid");
                if (i == startIndex) {
                    attDyn.set(DRAG_SEQ, destinationIndex);
                } else if (i >= destinationIndex && i < startIndex) {
                    attDyn.set(DRAG_SEQ, i + 1);
                }
            }
        }


        // 根据dragseq排序
        dynColl.sort(Comparator.comparingInt(o -> o.getDynamicObject("fbasedataid").getInt(DRAG_SEQ)));

        List<DynamicObject> attObjs = dynColl.stream().map(o -> o.getDynamicObject("fbasedataid")).collect(Collectors.toList());

        // Inside the entry upload form the value is set on the row passed as custom param r;
        // elsewhere it is set on the field without a row. Both paths use the key for rows -1, -1.
        if (StringUtils.isNotEmpty(attachmentProp.getParent().getName())
                && StringUtils.equals(ATT_ENTRYGRID_UPLOADVIEW_FORMID, attachmentProp.getParent().getName())) {
            // value is passed as null, so getCacheAttachIds reads dragseq from the objects. That
            // is why dragseq is cleared only after this call.
            String cacheKey = getCacheKey(-1, -1);
            Object[] attIds = getCacheAttachIds(null, attObjs, cacheKey);
            for (DynamicObject dynamicObject : dynColl
            ) {
                dynamicObject.getDynamicObject("fbasedataid").set(DRAG_SEQ, null);
            }
            Object entryRow = getView().getFormShowParameter().getCustomParam("r");
            getModel().setValue(getFieldKey(), attIds, (int) entryRow);
        } else {
            String cacheKey = getCacheKey(-1, -1);
            Object[] attIds = getCacheAttachIds(null, attObjs, cacheKey);
            for (DynamicObject dynamicObject : dynColl
            ) {
                dynamicObject.getDynamicObject("fbasedataid").set(DRAG_SEQ, null);
            }
            getModel().setValue(getFieldKey(), attIds);
        }


    }

    /**
     * Returns the field's collection. For grid fields it comes from the row given by curEntryRow
     * in params, or the current entry row when that is absent; for header fields it comes from the
     * main data entity.
     */
    private DynamicObjectCollection getAttachColl(Map<String, Object> params) {
        DynamicObjectCollection dynColl;
        if (this.isAnyEntryGridField()) {
            String entryKey = this.getEntryKey();
            DynamicObjectCollection entryCollection = getModel().getEntryEntity(entryKey);
            DynamicObject curEntryRow;
            if (params.get("curEntryRow") != null) {
                curEntryRow = entryCollection.get((Integer) params.get("curEntryRow"));
            } else {
                curEntryRow = entryCollection.get(this.getCurrentRowIndex());
            }
            dynColl = (DynamicObjectCollection) curEntryRow.get(this.getFieldKey());
        } else {
            dynColl = (DynamicObjectCollection) getModel().getDataEntity().get(this.getFieldKey());
        }
        return dynColl;
    }

    /**
     * Writes entityNum, billPkId, attKey, billno, appid, client, a default filesource and a
     * dragseq into each map in place and returns the same list. Inside the entry upload form or
     * the mobile field form these values come from the custom params the opener set; otherwise
     * they come from the form config and the current data entity, and an entity without pk gives
     * an empty billPkId.
     */
    private List<Map<String, Object>> setBillProperty(List<Map<String, Object>> valueList) {
        String entityNum = "";
        String billPkId = "";
        String attKey = "";
        String billno = "";
        String appId = "";
        // The client is web unless the request client is mobile, the view is a mobile view, or the
        // view is the mobile field form with a mobile parent.
        boolean isWeb = !"mobile".equals(RequestContext.get().getClient()) && !(getView() instanceof IMobileView)
                && (!ATT_FIELD_MOB.equals(this.getView().getEntityId())
                || !(this.getView().getParentView() instanceof IMobileView));
        String entityId = getView().getEntityId();
        if (!ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityId) && !ATT_FIELD_MOB.equals(entityId)) {
            // 从表单配置获取
            FormConfig formConfig = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName());
            entityNum = formConfig.getEntityTypeId();
            appId = formConfig.getAppId();
            Object pkValue = getModel().getDataEntity().getPkValue();
            billPkId = pkValue == null ? "" : pkValue.toString();

            MainEntityType dataEntityType = getModel().getDataEntityType();
            // billno is read only when the entity is a bill type with a bill-number field
            // configured; otherwise it stays empty.
            if (dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
                billno = getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
            }

            attKey = this.getKey();
        } else {
            // 从参数获取
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            entityNum = (String) formShowParameter.getCustomParam(LOG_ENTITY_NUM);
            billPkId = (String) formShowParameter.getCustomParam(BILL_PK_ID);
            attKey = (String) formShowParameter.getCustomParam(ATT_KEY);
            billno = (String) formShowParameter.getCustomParam(ATT_BILLNO);
            appId = (String) formShowParameter.getCustomParam(LOG_APPID);
        }

        for (int i = 0; i < valueList.size(); i++) {
            Map<String, Object> attMap = valueList.get(i);
            attMap.put(ENTITY_NUM, entityNum);
            attMap.put(BILL_PK_ID, billPkId);
            attMap.put(ATT_KEY, attKey);
            attMap.put(ATT_BILLNO, billno);
            attMap.put(APPID, appId);
            attMap.put("client", isWeb ? "web" : "mobile");
            // filesource defaults only when the key is absent; a key present with null is kept.
            if (!attMap.containsKey("filesource")) {
                attMap.put("filesource", ATT_OFFICIAL);
            }

            // 没有拖拽序号时按列表顺序补上
            attMap.putIfAbsent(DRAG_SEQ, i);

        }

        return valueList;
    }

    /**
     * Answers the client's remove request. After the permission check it fires the remove
     * listeners, then calls beforeRemove on the client with canRemove, uid and, when they apply,
     * rowIndex, the listener message and tileAttField. A denied permission returns without calling
     * the client, and plain grid fields send the call to the grid control instead of this field's
     * control.
     */
    public void beforeRemove(Map<String, Object> attach) {
        String entityNum = AttachmentKit.getPermissionEntityNum(getView());
        Object billPkId = AttachmentKit.getPermissionBillPkId(getView());
        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
                "2NJ5YJOIS+MJ", getView(), true, getKey(), clientViewProxy);
        if (!hasPermission) {
            return;
        }

        BeforeAttachmentRemoveEvent evt = new BeforeAttachmentRemoveEvent(this, attach);
        for (BeforeAttachmentRemoveListener l : this.beforeRemoveListeners) {
            l.beforeAttachmentRemove(evt);
        }

        // Stays -1 for header fields and is then left out of the result.
        int rowIndex = -1;
        IDataEntityProperty property = this.getProperty();
        if (this.isEntryProperty(property)) {
            rowIndex = this.getCurrentRowIndex();
        }

        Map<String, Object> removeResult = new HashMap();
        // Only a listener's cancel gives canRemove false, and only in that case is its message
        // passed on.
        if (evt.isCancel()) {

            removeResult.put(CAN_REMOVE, Boolean.FALSE);
            removeResult.put(ATT_UID, attach.get(ATT_UID));
            if (rowIndex != -1) {
                removeResult.put(ROW_INDEX, rowIndex);
            }
            if (StringUtils.isNotBlank(evt.getMsg())) {
                removeResult.put(ATT_MSG, evt.getMsg());
            }
            if (this.isEntryGridField()) {
                removeResult.put("tileAttField", this.getKey());
            }
        } else {
            removeResult.put(CAN_REMOVE, Boolean.TRUE);
            removeResult.put(ATT_UID, attach.get(ATT_UID));
            if (rowIndex != -1) {
                removeResult.put(ROW_INDEX, rowIndex);
            }
            if (this.isEntryGridField()) {
                removeResult.put("tileAttField", this.getKey());
            }
        }
        if (this.isEntryGridField()) {
            clientViewProxy.invokeControlMethod(this.getEntryKey(), "beforeRemove", new Object[]{removeResult});
        } else {
            clientViewProxy.invokeControlMethod(this.getKey(), "beforeRemove", new Object[]{removeResult});
        }
    }


    /**
     * Sends the extra button definitions to this field's client control.
     */
    @KSMethod
    public void addAttachOperaBtn(List<AttachBtnOption> buttons) {
        clientViewProxy.invokeControlMethod(this.getKey(), "addAttachOperaBtn", new Object[]{buttons});
    }

    /**
     * Passes operaKey and args unchanged to each listener; no permission check is made here.
     */
    @KSMethod
    public void attachOperaClick(Map<String, Object> paras) {
        String operaKey = (String) paras.get("operaKey");
        Object attachmentInfo = paras.get("args");
        AttachmentOperaClickEvent e = new AttachmentOperaClickEvent(this, operaKey, attachmentInfo);
        for (AttachmentOperaClickListener l : this.operaClickListener) {
            l.attachmentOperaClick(e);
        }

    }


    /**
     * Opens the modal entry upload form for one grid row and passes what it needs as custom
     * params: field key k, current ids v, row r, lock flag l, the field's limits and sort
     * settings, bill context for logging and permission, and the entry row pk. A blank entry key,
     * a missing grid control or a card entry return without opening. The close callback targets
     * this control with the action id that closedCallBack checks.
     */
    public void openEntryUploadView(int row, boolean lock) {
        if (StringUtils.isBlank(this.getEntryKey())) {
            return;
        }

        EntryGrid grid = this.getEntryGrid();
        if (grid == null) {
            return;
        }
        if (grid instanceof CardEntry) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(ATT_ENTRYGRID_UPLOADVIEW_FORMID);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack();
        closeCallBack.setControlKey(this.getKey());
        closeCallBack.setActionId(ATT_ENTRYGRID_CLOSEBACK_KEY);
        formShowParameter.setCloseCallBack(closeCallBack);
        Map<String, Object> value = new HashMap(16);
        value.put("k", this.getKey());
        // Reads fbasedataid_id from each row, so the form gets primary keys rather than objects.
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) this.getModel().getValue(this.getFieldKey(), row);
        List<Object> list = new ArrayList();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            list.add(dynamicObject.get("fbasedataid_id"));
        }
        AttachmentProp prop = (AttachmentProp) this.getProperty();
        value.put("v", list);
        value.put("r", row);
        value.put("l", lock);
        value.put("tempAttPageId", this.getView().getPageId());
        value.put("maxAtmCount", prop.getMaxAtmCount());
        value.put("maxAtmSize", prop.getMaxAtmSize());
        value.put("extendName", prop.getExtendName());
        // 支持的排序字段、排序方式
        value.put("sortField", prop.getSortField());
        value.put("sortType", prop.getSortType());
        value.put("checkDuplicateFileName", prop.getCheckDuplicateFileName());
        value.put("dragAtm", prop.getDragAtm());
        // Copied from this view's page cache as a string and may be null.
        value.put("attachmentPermission", this.getView().getPageCache().get("attachmentPermission"));
        value.put(ENTITY_NUM, this.getModel().getDataEntityType().getName());
        FormConfig formConfig = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName());
        value.put(LOG_ENTITY_NUM, formConfig.getEntityTypeId());
        value.put(LOG_APPID, formConfig.getAppId());
        Object pkValue = getModel().getDataEntity().getPkValue();
        value.put(BILL_PK_ID, pkValue == null ? "" : pkValue.toString());
        // billPkIdForPermission keeps the pk's own type while billPkId is a string; an unsaved
        // bill gives an empty string for both.
        value.put("billPkIdForPermission", pkValue == null ? "" : pkValue);
        value.put(ATT_KEY, this.getKey());

        String billno = "";
        MainEntityType dataEntityType = getModel().getDataEntityType();
        if (dataEntityType instanceof BillEntityType
                && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
            billno = getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
        }
        value.put(ATT_BILLNO, billno);
        value.put("tableName", this.getTableName());
        // Reads the row entity under the grid's entry key, so row must be a valid index of that
        // entry.
        value.put(BILL_ENTRY_PKID, this.getModel().getEntryRowEntity(grid.getEntryKey(), row).getPkValue());
        value.put(IS_FROM_SUB_ENTRY, grid instanceof SubEntryGrid);
        formShowParameter.setCustomParams(value);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the form unlocked.
     */
    public void openEntryUploadView(int row) {
        this.openEntryUploadView(row, false);
    }

    /**
     * Handles the entry upload form's close. Only the entrygridattachment action with return data
     * and isChanged true is processed, and new ids are set on row r only when the returned k is
     * this field's key. After a delete that added nothing, the row is kept from showing as a
     * business change: an emptied collection clears the row's removed-items flag, otherwise each
     * remaining attachment row's biz-changed flag is cleared.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        if (ATT_ENTRYGRID_CLOSEBACK_KEY.equals(e.getActionId())) {
            Map<String, Object> returnData = (Map) e.getReturnData();
            if (returnData == null) {
                return;
            }
            // 仅在编辑附件才设为true
            boolean dataChanged = Boolean.parseBoolean(String.valueOf(returnData.get(ISCHANGED)));
            if (dataChanged) {
                int row = (Integer) returnData.get("r");
                int attIndex = getModel().getProperty(getFieldKey()).getOrdinal();
                String entryName = getModel().getProperty(getFieldKey()).getParent().getName();
                DynamicObjectCollection oldAttDys = (DynamicObjectCollection) getModel().getEntryRowEntity(entryName, row).get(attIndex);
                List<Object> oldAttPks = oldAttDys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                if (this.key.equals(returnData.get("k"))) {
                    List<Object> data = (List) returnData.get("data");
                    getModel().setValue(this.getFieldKey(), data.toArray(), row);
                    this.getView().updateView(this.key, row);
                }
                DynamicObjectCollection newAttDys = (DynamicObjectCollection) getModel().getValue(this.getFieldKey());
                List<Object> newAttPks = newAttDys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                if (this.hasDelete && notHasAdd(oldAttPks, newAttPks)) {
                    DynamicObjectCollection attDys = (DynamicObjectCollection) getModel().getEntryRowEntity(entryName, row)
                            .get(attIndex);
                    if (attDys.isEmpty()) {
                        getModel().getEntryRowEntity(entryName, row).getDataEntityState().setRemovedItems(false);
                        return;
                    }
                    for (DynamicObject attDy : attDys) {
                        attDy.getDataEntityState().setBizChanged(false);
                    }
                }
            }
        }
    }

    /**
     * True when the new pks are no more in number and all appear in the old ones. Example: old [1,
     * 2, 3] with new [1, 3] gives true, new [1, 4] gives false, and new [1, 2, 3, 4] gives false
     * by size. Duplicates are not counted, so old [1, 2] with new [1, 1] gives true, and equal
     * lists give true.
     */
    private boolean notHasAdd(List<Object> oldAttPks, List<Object> newAttPks) {
        // 存在null值或者长度异常，则直接false
        if (oldAttPks == null || newAttPks == null) {
            return false;
        }
        if (newAttPks.size() > oldAttPks.size()) {
            return false;
        } else {
            // 新附件列表完全包含在旧的附件列表中,则说明只有删除，未添加,则直接true
            if (oldAttPks.containsAll(newAttPks)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the first map whose delete value parses as true. The permission check or the manager
     * service's beforeDoOperation can stop it, and then value comes back unchanged, so the flagged
     * map goes on to saving. On success the record is removed, its uid is dropped from the
     * view-state map, the map leaves value and afterDoOperation is called.
     */
    private List<Map<String, Object>> deleteAttachments(List<Map<String, Object>> value, String cacheKey, int row) {
        Map<String, Object> deleteAtt = null;
        for (Map<String, Object> att : value) {
            if (att.get(ATT_DELETE) != null && Boolean.parseBoolean(att.get(ATT_DELETE).toString())) {
                deleteAtt = att;
                break;
            }
        }

        if (deleteAtt == null) {
            return value;
        }

        String entityNum = AttachmentKit.getPermissionEntityNum(getView());
        Object billPkId = AttachmentKit.getPermissionBillPkId(getView());
        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
                "2NJ5YJOIS+MJ", getView(), true, getKey(), clientViewProxy);
        if (!hasPermission) {
            return value;
        }

        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        List<Map<String, Object>> deleteList = new ArrayList();
        deleteList.add(deleteAtt);
        List<AttachmentInfo> infos = this.packageAttachmentInfoList(deleteList);
        Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Remove);
        // The service result must carry a boolean enable; cancleMsg is shown as returned.
        boolean enable = (boolean) result.get("enable");
        if (!enable) {
            getView().showErrorNotification((String) result.get("cancleMsg"));
            return value;
        }

        // Bill views remove grid attachments row by row and header attachments with the table
        // name; other views call the model with a null table name.
        if (getView() instanceof IBillView) {
            if (this.isAnyEntryGridField()) {
                this.deletePlainAtt(row, deleteAtt);
            } else {
                this.getAttachmentModel().deleteAttachments(this.getModel().getDataEntityType().getName(), this.getTableName(), deleteAtt);
            }
        } else {
            getAttachmentModel().deleteAttachments(getModel().getDataEntityType().getName(), null, deleteAtt);
        }
        this.delSuccessUploadIdsCache(deleteAtt, cacheKey);
        value.remove(deleteAtt);
        // remove drops the first map equal to deleteAtt, so hasDelete is set only when no equal
        // map is left.
        if (!value.contains(deleteAtt)) {
            hasDelete = true;
        }
        managerService.afterDoOperation(infos, AttachmentOpType.Remove);

        return value;
    }

    /**
     * Removes the attachment from one entry row in a single batch call. It uses ENTRY when the
     * entry's parent has no parent of its own and SUB_ENTRY otherwise. It returns quietly when the
     * entry has no parent or there is no grid, and it sends an empty id array when no record
     * matches the uid.
     */
    private void deletePlainAtt(int row, Map<String, Object> deleteAtt) {
        IDataEntityProperty entry = this.getModel().getProperty(this.getEntryKey());
        EntryGrid grid = this.getEntryGrid();
        if (entry.getParent() == null || grid == null) {
            return;
        }
        Object entryPkId = this.getModel().getEntryRowEntity(grid.getEntryKey(), row).getPkValue();

        List<Object> deleteIds = this.genDeleteAttIds(deleteAtt);

        if (entry.getParent().getParent() == null) {
            AttachmentFieldServiceHelper.batchRemoveAtt(this.getModel().getDataEntityType().getName(), this.getTableName(), deleteIds.toArray(),
                    new Object[]{entryPkId}, AttachmentRemoveSource.ENTRY, false);
        } else {
            AttachmentFieldServiceHelper.batchRemoveAtt(this.getModel().getDataEntityType().getName(), this.getTableName(), deleteIds.toArray(),
                    new Object[]{entryPkId}, AttachmentRemoveSource.SUB_ENTRY, false);
        }

    }

    /**
     * Looks up one bd_attachment by exact uid, loading only id and url, and returns its pk in a
     * list; the list is empty when no record matches.
     */
    private List<Object> genDeleteAttIds(Map<String, Object> deleteAtt) {
        List<Object> deleteIds = new ArrayList(10);
        QFilter[] filters = new QFilter[]{new QFilter(ATT_UID, "=", deleteAtt.get(ATT_UID))};
        DynamicObject attObj = BusinessDataServiceHelper.loadSingle(ATT_ENTITYID, "id,url", filters);
        if (null != attObj) {
            deleteIds.add(attObj.getPkValue());
        }

        return deleteIds;
    }

    /**
     * Writes the ordered ids into the model, on rowIndex for entry properties and on the field
     * otherwise.
     */
    private void setAttachmentIdString(Object value, List<DynamicObject> attObjs, int rowIndex, String cacheKey) {
        Object[] attIds = this.getCacheAttachIds(value, attObjs, cacheKey);
        IDataEntityProperty property = this.getProperty();
        if (this.isEntryProperty(property)) {
            getModel().setValue(this.getFieldKey(), attIds, rowIndex);
        } else {
            getModel().setValue(this.getFieldKey(), attIds);
        }
    }

    /**
     * Builds the ordered pk array for the field and stores the uid-to-pk map back in view state
     * under cacheKey. Each uid's dragseq comes from the posted maps when value is given, else from
     * attObjs; a missing dragseq counts as -1 and the first entry wins for a repeated uid. The
     * cached map is re-sorted by dragseq unless two or more uids have dragseq 0. Uids from attObjs
     * not yet mapped are then added, and with no cache they keep attObjs order.
     */
    private Object[] getCacheAttachIds(Object value, List<DynamicObject> attObjs, String cacheKey) {
        ArrayList<Object> res = new ArrayList(10);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // 附件uid->附件pkId的map 集合
        Map<Object, Object> successAttIdsMap = new LinkedHashMap<>();

        // 附件列表及前端排序顺序
        Map<Object, Integer> uidToDragSeqMap;
        if (value != null) {
            uidToDragSeqMap = ((List<Map<String, Object>>) value).stream()
                    .collect(Collectors.toMap(item -> item.get(ATT_UID), item -> (Integer) Optional.ofNullable(item.get(DRAG_SEQ)).orElse(-1),
                            (v1, v2) -> v1));
        } else {
            uidToDragSeqMap = attObjs.stream().collect(Collectors.toMap(item -> item.getString(ATT_UID),
                    item -> (Integer) Optional.ofNullable(item.get(DRAG_SEQ)).orElse(-1), (v1, v2) -> v1));
        }

        //前端排序顺序缓存
        String successAttIdsMapJson = (String) proxy.getViewState(cacheKey);
        if (StringUtils.isNotBlank(successAttIdsMapJson)) {
            //有多个附件拖拽序号为0时不按序号排序
            if (MapUtils.isNotEmpty(uidToDragSeqMap) && uidToDragSeqMap.values().stream().filter(seq -> seq == 0).limit(2).count() == 2) {
                successAttIdsMap = JSON.parseObject(successAttIdsMapJson, HashMap.class);
            } else {
                // TreeMap treats a comparator result of 0 as the same key. Uids must therefore
                // carry distinct sequences, and a uid missing from uidToDragSeqMap compares equal
                // to every other key.
                successAttIdsMap = new TreeMap<>((o1, o2) -> {
                    if (uidToDragSeqMap.get(o1) != null && uidToDragSeqMap.get(o2) != null) {
                        return uidToDragSeqMap.get(o1) - uidToDragSeqMap.get(o2);
                    }
                    return 0;
                });
                // putAll reorders the parsed entries by dragseq. Example: seqs a 2, b 0, c 1 with
                // cached a 11, b 12, c 13 yield ids 12, 13, 11.
                successAttIdsMap.putAll(JSON.parseObject(successAttIdsMapJson, TreeMap.class));
            }
        }
        // Only uids with no pk in the map are added, so a uid already cached keeps its cached pk.
        for (int i = 0; i < attObjs.size(); i++) {
            Object uid = attObjs.get(i).get(ATT_UID);
            if (successAttIdsMap.get(uid) == null) {
                successAttIdsMap.put(uid, attObjs.get(i).getPkValue());
            }
        }

        for (Map.Entry<Object, Object> entry : successAttIdsMap.entrySet()) {
            res.add(entry.getValue());
        }
        // Stored as JSON so later postBacks, reorders and deletions start from this map.
        proxy.postBack(cacheKey, JSON.toJSONString(successAttIdsMap));
        return res.toArray();
    }

    /**
     * The key is a CacheKey of parent row, row, field key, page id and a fixed tag serialized to
     * JSON. Header fields and reorders use rows -1, -1, and postBack passes the parent row first.
     * Each key is also registered in the field's key set.
     */
    private String getCacheKey(int parentIndex, int currRowIndex) {
        String fieldKey = this.getFieldKey();
        CacheKey key = new CacheKey(parentIndex, currRowIndex, fieldKey, this.getView().getPageId(), "SuccessAttIds");
        String cacheKey = SerializationUtils.toJsonString(key);
        this.cacheKey(fieldKey, cacheKey);
        return cacheKey;
    }

    /**
     * Keeps the set of every cache key this field has used in view state under attach_ plus the
     * field key. It posts back only when the key is new, so repeated calls for the same row write
     * nothing.
     */
    private void cacheKey(String fieldKey, String key) {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Object jsonString = proxy.getViewState("attach_" + fieldKey);
        Set<String> cacheKeySet = new HashSet(16);
        if (StringUtils.isNotBlank(jsonString)) {
            cacheKeySet = SerializationUtils.fromJsonString(String.valueOf(jsonString), Set.class);
        }
        if (cacheKeySet.add(key)) {
            proxy.postBack("attach_" + fieldKey, SerializationUtils.toJsonString(cacheKeySet));
        }
    }

    /**
     * Removes the deleted uid from the view-state map under cacheKey and writes the map back. An
     * empty deleteAtt returns early, and with no cached map an empty JSON object is posted.
     */
    private void delSuccessUploadIdsCache(Map<String, Object> deleteAtt, String cacheKey) {
        if (deleteAtt.size() == 0) {
            return;
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<Object, Object> successAttIdsMap = new HashMap<>();
        String successAttIdsMapJson = (String) proxy.getViewState(cacheKey);
        if (StringUtils.isNotBlank(successAttIdsMapJson)) {
            successAttIdsMap = JSON.parseObject(successAttIdsMapJson, Map.class);
        }
        Object uid = deleteAtt.get(ATT_UID);
        successAttIdsMap.remove(uid);
        proxy.postBack(cacheKey, JSON.toJSONString(successAttIdsMap));
    }

    /**
     * Builds the maps the client renders for this field on the bound row. Grid fields query
     * permissions only when binding row 0 and cache the result for later rows; header fields check
     * every time. Each attachment becomes a map of display data, urls, ids and dragseq, and the
     * list then gets bill context and passes through the manager service, which sets visibility
     * flags. An empty field still runs the service on one context-only entry so visibility and
     * enablement apply, and then returns an empty collection.
     */
    @Override
    public Object getBindingValue(BindingContext bctx) {
        Object fieldValue = super.getFieldValue(bctx);
        IPageCache pageCache = this.getView().getPageCache();
        long currUserId = RequestContext.get().getCurrUserId();
        String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());

        boolean hasPermission = true;
        if (this.isAnyEntryGridField()) {
            // 分录字段只在首行查询权限
            if (bctx.getRowIndex() == 0) {
                FilePremissionUtil.allPermissionQuery(pageCache, getKey(),
                        currUserId, entityNum, clientViewProxy, getView());
                hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNum, "2NJ6+I0X0CJ8",
                        getView(), false, getKey(), clientViewProxy);
                // 缓存分录附件的查询权限
                pageCache.put("ENTRYATT_QUERY_PERMISSION:" + getKey(), String.valueOf(hasPermission));
            }
        } else {
            FilePremissionUtil.allPermissionQuery(pageCache, getKey(),
                    currUserId, entityNum, clientViewProxy, getView());
            hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNum, "2NJ6+I0X0CJ8",
                    getView(), false, getKey(), clientViewProxy);
        }

        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        List<Map<String, Object>> attachmentList = new ArrayList();
        // getAttObjs skips rows whose fbasedataid is null and, inside the entry upload form,
        // uploads not in success status.
        if (fieldValue != null && ((DynamicObjectCollection) fieldValue).size() != 0) {
            DynamicObjectCollection attachmentObjs = this.getAttObjs((DynamicObjectCollection) fieldValue, entityNum);
            boolean enableYzjPreview = this.enableYzjPreview();
            boolean isMobileView = this.getView() instanceof IMobileView;
            // 分录字段取缓存的查询权限
            if (this.isAnyEntryGridField()) {
                // A blank cached value falls back to a direct permission check.
                String queryPermission = pageCache.get("ENTRYATT_QUERY_PERMISSION:" + getKey());
                hasPermission = StringUtils.isBlank(queryPermission)
                        ? FilePremissionUtil.hasAttachmentOpPermission(entityNum, "2NJ6+I0X0CJ8",
                        getView(), false, getKey(), clientViewProxy)
                        : Boolean.parseBoolean(queryPermission);
            }
            for (DynamicObject attachment : attachmentObjs) {
                // Without query permission every attachment is skipped. The list stays empty, the
                // service step below is skipped, and an empty list is returned.
                if (!hasPermission) {
                    continue;
                }
                Map<String, Object> attMap = new HashMap(16);
                // createtime is read without a null check, so every attachment needs one; the
                // client gets both millis and a string in the user's time zone.
                attMap.put("createtime", attachment.getDate("createtime").getTime());
                String createTimeStr = KDDateFormatUtils
                        .getDateTimeFormat(KDDateUtils.getUserTimeZone()).format(attachment.getDate("createtime"));
                attMap.put("createtimestr", createTimeStr);
                attMap.put(ATT_DESCRIPTION, attachment.get(ATT_DESCRIPTION));
                attMap.put(ATT_CREATOR, attachment.get(ATT_CREATOR));
                attMap.put(ATT_NAME, attachment.get(ATT_NAME));
                attMap.put("filesource", attachment.get("filesource"));

                // 当前语言的名称为空时，取其他语言的名称
                ILocaleString fileName = (ILocaleString) attachment.get(ATT_NAME);
                // Example: a name stored only in one language, read under another, gets a new
                // LocaleString holding the first stored value under the current language; other
                // values are not copied.
                if (fileName != null && StringUtils.isBlank(fileName.getItem(Lang.get().toString()))) {
                    ILocaleString newString = new LocaleString();
                    Iterator<String> iterator = fileName.values().iterator();
                    if (iterator.hasNext()) {
                        newString.put(Lang.get().toString(), iterator.next());
                        attMap.put(ATT_NAME, newString);
                    }
                }

                String type = String.valueOf(attachment.get(ATT_TYPE));
                attMap.put(ATT_TYPE, type);

                attMap.put(ATT_SIZE, attachment.get(ATT_SIZE));
                Object previewUrl = attachment.get(ATT_PREVIEW_URL);
                // A preview url is generated only when none is stored and the model allows preview
                // for the type and size already in the map. On mobile it goes through
                // encryptSession unless it already contains &kdedcba=.
                if (StringUtils.isBlank(previewUrl) && this.getAttachmentModel().ablePreView(attMap)) {
                    String previewUrlStr = this.getAttachmentModel().getTempFilePreviewUrl(String.valueOf(attachment.get(ATT_URL)));
                    if (isMobileView && StringUtils.isNotBlank(previewUrlStr) && !previewUrlStr.contains("&kdedcba=")) {
                        previewUrl = EncreptSessionUtils.encryptSession(previewUrlStr);
                    } else {
                        previewUrl = previewUrlStr;
                    }
                }
                // Adds the mobile-client flag when the yzjpreview setting is on.
                previewUrl = this.genPreviewUrl(enableYzjPreview, isMobileView, previewUrl);
                attMap.put(ATT_PREVIEW_URL, previewUrl);

                attMap.put(ATT_STATUS, attachment.get(ATT_STATUS));
                attMap.put(ATT_TEMPFILE, attachment.get(ATT_TEMPFILE));
                attMap.put(ATT_UID, attachment.get(ATT_UID));
                attMap.put(ATT_URL, attachment.get(ATT_URL));
                // When AttachmentPreviewUtil.isOnlyOfficePreView() is true, an extra download url
                // carrying the file id is added.
                if (AttachmentPreviewUtil.isOnlyOfficePreView()) {
                    String onlyOfficeDownloadUrl = AttachmentPreviewUtil.addFileIdParam(attachment.getString(ATT_URL),
                            String.valueOf(attachment.getPkValue()));
                    attMap.put("onlyOfficeDownloadUrl",
                            AttachmentPreviewUtil.getReplaceUrl(onlyOfficeDownloadUrl, "0", true));
                }
                attMap.put("attPkId", attachment.getPkValue());
                attMap.put("attPkIdStr", String.valueOf(attachment.getPkValue()));
                // Only plain grid fields, not card entries, send the row pk as a string; all
                // others send an empty string.
                String billEntryPkId = this.isEntryGridField()
                        ? this.getModel().getEntryRowEntity(this.getEntryKey(), bctx.getRowIndex()).getPkValue().toString() : "";
                attMap.put(BILL_ENTRY_PKID, billEntryPkId);
                // 拖拽序号
                attMap.put(DRAG_SEQ, attachment.get(DRAG_SEQ));

                String downloadUrl = attachment.getString(ATT_URL);
                attMap.put("downloadFilePath", AttachmentManageUtil.getPath(downloadUrl, true));
                attMap.put("previewFilePath",
                        AttachmentManageUtil.getPath(StringUtils.isNotBlank(previewUrl) ? previewUrl.toString() : "", false));

                // Mobile views also get an md5. A read failure is logged and the attachment is
                // still sent without it.
                if (getView() instanceof IMobileView) {
                    String url = (String) attMap.get(ATT_URL);
                    try {
                        attMap.put(ATT_MD5,
                                AttachmentManageUtil.getAttMd5(attMap, FileSource.ATTACHMENT_FIELD.getCode()));
                    } catch (IOException e) {
                        log.error("获取文件MD5值失败 ： " + url);
                    }
                }
                attachmentList.add(attMap);
            }
            // packageAttachmentMapList pairs maps and infos by index, and it sets per-file flags
            // only when both lists have the same size.
            if (attachmentList.size() > 0) {

                attachmentList = this.setBillProperty(attachmentList);
                List<AttachmentInfo> infos = this.packageAttachmentInfoList(attachmentList);
                infos = managerService.beforeSendData(infos);
                attachmentList = this.packageAttachmentMapList(infos, attachmentList);
            }
            Map<String, String> customParameterFromCache = SystemParamServiceHelper
                    .loadCustomParameterFromCache(new CustomParam());
            // Extended logging of the whole list is switched on by the Attachment_LOG_EXT system
            // parameter.
            if (Boolean.parseBoolean(customParameterFromCache.get("Attachment_LOG_EXT"))) {
                log.info("kd.bos.form.field.AttachmentEdit.getBindingValue --- "
                        + SerializationUtils.toJsonString(attachmentList));
            }
            // When needEncrypt is true the encrypt action is added to the client, so downloads go
            // through beforeDownload's form.
            if (needEncrypt()) {
                AttachmentManageUtil.addAction(clientViewProxy, this.getView());
            }
            return attachmentList;
        }
        // 对空值时,也返回权限参数
        Map<String, Object> attMap = new HashMap(1);
        attachmentList.add(attMap);
        attachmentList = this.setBillProperty(attachmentList);
        List<AttachmentInfo> infos = new ArrayList(1);
        AttachmentInfo attachmentInfo = new AttachmentInfo();
        attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
        attachmentInfo.setEntityNum((String) attMap.get(ENTITY_NUM));
        attachmentInfo.setAttKey((String) attMap.get(ATT_KEY));
        attachmentInfo.setBillPkId((String) attMap.get(BILL_PK_ID));
        attachmentInfo.setClient((String) attMap.get("client"));
        attachmentInfo.setWriteMapping(false);
        infos.add(attachmentInfo);
        infos = managerService.beforeSendData(infos);
        // The returned map is discarded; only the setVisible and setEnable calls made on the view
        // count here.
        this.packageAttachmentMapList(infos, attachmentList);
        return new DynamicObjectCollection();
    }

    /**
     * Blank url or either flag false returns url unchanged; otherwise the flag is appended with an
     * ampersand.
     */
    private Object genPreviewUrl(boolean enableYzjPreview, boolean mobileView, Object url) {
        if (StringUtils.isNotBlank(url) && enableYzjPreview && mobileView) {
            return url + "&isMobClient=true";
        }
        return url;
    }

    /**
     * A missing yzjpreview entry becomes the string null, which parses as false.
     */
    private boolean enableYzjPreview() {
        IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
        Map<String, Object> setting = service.getAttSetting();
        return Boolean.parseBoolean(String.valueOf(setting.get("yzjpreview")));
    }

    /**
     * True only for an entry key whose control is an EntryGrid and not a CardEntry;
     * isAnyEntryGridField is the same test without the CardEntry exclusion.
     */
    private boolean isEntryGridField() {
        boolean result = false;

        if (StringUtils.isNotBlank(this.getEntryKey())) {
            if (this.getView().getControl(this.getEntryKey()) instanceof CardEntry) {
                result = false;
            } else if (this.getView().getControl(this.getEntryKey()) instanceof EntryGrid) {
                result = true;
            }
        }
        return result;
    }

    private boolean isAnyEntryGridField() {
        boolean result = false;
        if (StringUtils.isNotBlank(this.getEntryKey()) && this.getView().getControl(this.getEntryKey()) instanceof EntryGrid) {
            result = true;
        }
        return result;
    }

    /**
     * Wraps the arguments in the map form read by the method below, without attPkId.
     */
    public void mark(String uid, String description) {
        Map<String, Object> params = new HashMap<>();
        params.put(ATT_UID, uid);
        params.put("content", description);
        this.mark(params);
    }

    /**
     * Sets an attachment's description. After the permission check, the bd_attachment record for
     * uid is loaded and given the new description for beforeDoOperation; listeners then fire,
     * matching model rows are updated and persisted through the attachment model, and the field is
     * refreshed before afterDoOperation. uid and content must be present, since toString is called
     * on both.
     */
    public void mark(Map<String, Object> params) {
        String entityNum = AttachmentKit.getPermissionEntityNum(getView());
        Object billPkId = AttachmentKit.getPermissionBillPkId(getView());
        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
                "2NJ5ZK67OB2T", getView(), true, getKey(), clientViewProxy);
        if (!hasPermission) {
            return;
        }

        String uid = params.get(ATT_UID).toString();
        String description = params.get("content").toString();
        String attPkId = null;
        if (null != params.get("attPkId")) {
            attPkId = params.get("attPkId").toString();
        }

        Map<Object, DynamicObject> markMap = this.getAttachmentsByUids(Collections.singletonList(uid));
        LocaleString descriptionL = new LocaleString(description);
        List<DynamicObject> markList = new ArrayList<>(10);
        for (Map.Entry<Object, DynamicObject> markEntry : markMap.entrySet()) {
            DynamicObject dynamicObject = markEntry.getValue();
            dynamicObject.set(ATT_DESCRIPTION, descriptionL);
            markList.add(dynamicObject);
        }
        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        List<AttachmentInfo> infos = this.packageDynAttachmentInfoList(markList);
        Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Mark);
        boolean enable = (boolean) result.get("enable");
        if (!enable) {
            getView().showErrorNotification((String) result.get("cancleMsg"));
            return;
        }

        // 先fire事件，再修改属性，这样fire事件拿到的是旧值
        AttachmentMarkEvent evt = new AttachmentMarkEvent(this, uid, description);
        for (AttachmentMarkListener l : this.markListeners) {
            l.mark(evt);
        }
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) getModel().getValue(key);
        for (DynamicObject dynamicObject
                : dynamicObjectCollection) {
            DynamicObject attObj = (DynamicObject) dynamicObject.get("fbasedataid");
            // Each model row with this uid gets the description, and the attachment model is
            // called with the optional attPkId.
            if (uid.equals(attObj.getString(ATT_UID))) {
                attObj.set(ATT_DESCRIPTION, descriptionL);
                this.getAttachmentModel().mark(uid, descriptionL, attPkId);
            }
        }
        this.getView().updateView(this.getKey());

        managerService.afterDoOperation(infos, AttachmentOpType.Mark);
    }

    /**
     * Wraps the arguments in the map form read by the method below, without attPkId.
     */
    public void rename(String uid, String name) {
        Map<String, Object> params = new HashMap<>();
        params.put(ATT_UID, uid);
        params.put("content", name);
        this.rename(params);
    }

    /**
     * "content":文件名称
     * "attPkId":附件主键id
     * "uid":文件携带的唯一id
     */
    public void rename(Map<String, Object> params) {

        String entityNum = AttachmentKit.getPermissionEntityNum(getView());
        Object billPkId = AttachmentKit.getPermissionBillPkId(getView());
        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
                "2NJ5W8AA040D", getView(), true, getKey(), clientViewProxy);
        if (!hasPermission) {
            return;
        }

        String name = params.get("content").toString();
        String uid = params.get(ATT_UID).toString();
        String attPkId = null;
        if (null != params.get("attPkId")) {
            attPkId = params.get("attPkId").toString();
        }

        // A name without a dot is ignored without any message.
        if (!name.contains(".")) {
            return;
        }

        // Symbols found by the model are shown to the user, while the SPECIAL_SYMBOLARRAY check
        // below returns without a message.
        String speSymbol = getAttachmentModel().checkSpeSymbol(name);
        if (StringUtils.isNotBlank(speSymbol)) {
            getView()
                    .showTipNotification(String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。",
                            "AttachmentPanel_18", BOS_SVC_METADATA), speSymbol));
            return;
        }

        // Splits at the last dot. Example: report.v2.pdf gives extension pdf and base name
        // report.v2.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String fileName = name.substring(0, name.lastIndexOf('.'));
        fileName = fileName.trim();
        for (String symbol : SPECIAL_SYMBOLARRAY) {
            if (fileName.contains(symbol))
                return;
        }
        if (StringUtils.isBlank(fileName)) {
            return;
        }
        // 超过255个字符时截断文件名，保留扩展名
        if (name.length() > 255) {
            // Example: a 300-character name with extension pdf keeps 251 base characters, so 251 +
            // 1 + 3 = 255. The length test uses the name before trimming.
            fileName = fileName.substring(0, 255 - ext.length() - 1);
            name = fileName + "." + ext;
        }
        Map<Object, DynamicObject> nameMap = this.getAttachmentsByUids(Collections.singletonList(uid));
        LocaleString nameL = new LocaleString(name);
        List<DynamicObject> nameList = new ArrayList<>(10);
        for (Map.Entry<Object, DynamicObject> nameEntry : nameMap.entrySet()) {
            DynamicObject dynamicObject = nameEntry.getValue();
            dynamicObject.set(ATT_NAME, nameL);
            // The new name must end with a dot plus the stored type, compared case-sensitively;
            // example type pdf rejects a.docx and a.PDF.
            String oldExt = "." + dynamicObject.get(ATT_TYPE);
            if (!name.endsWith(oldExt)) {
                return;
            }
            nameList.add(dynamicObject);
        }
        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        List<AttachmentInfo> infos = this.packageDynAttachmentInfoList(nameList);
        Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Rename);
        boolean enable = (boolean) result.get("enable");
        if (!enable) {
            getView().showErrorNotification((String) result.get("cancleMsg"));
            return;
        }

        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) getModel().getValue(this.getFieldKey());
        for (DynamicObject dynamicObject
                : dynamicObjectCollection) {
            DynamicObject attObj = (DynamicObject) dynamicObject.get("fbasedataid");
            if (uid.equals(attObj.getString(ATT_UID))) {
                attObj.set(ATT_NAME, nameL);
                this.getAttachmentModel().rename(uid, name, attPkId);
            }
        }

        // 设置缓存isChanged为true
        if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(this.getView().getEntityId())) {
            this.getView().getPageCache().put(ISCHANGED, "true");
        }

        // If refreshing only this control throws, the error is logged and the whole view is
        // refreshed.
        try {
            this.getView().updateView(this.getKey());
        } catch (Exception e) {
            log.error(e);
            this.getView().updateView();
        }

        managerService.afterDoOperation(infos, AttachmentOpType.Rename);
    }

    /**
     * Turns the field's rows into display-ready clones of their bd_attachment objects. For
     * tempfile 1 it rebuilds the url as a download url from the path parameter, passed through
     * encryptSession outside web clients, and adds a preview url when the model allows. It maps
     * status codes to words. Url and status are changed on the original object before cloning,
     * while creator and description are replaced only on the clone.
     */
    private DynamicObjectCollection getAttObjs(DynamicObjectCollection objs, String entityNum) {
        DynamicObjectCollection returnObjs = new DynamicObjectCollection();
        for (DynamicObject obj : objs) {
            DynamicObject attObj = (DynamicObject) obj.get("fbasedataid");
            if (attObj == null) {
                continue;
            }
            boolean entryUploadNotSuccess = !ATT_SUCCESS_STATUS.equals(attObj.get(ATT_STATUS))
                    && !ATT_SUCCESS.equals(attObj.get(ATT_STATUS)) && ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(this.getView().getEntityId());
            if (entryUploadNotSuccess) {
                continue;
            }
            String path = attObj.getString(ATT_URL);
            // 从url的path参数中取出文件路径
            if (path.contains("path=")) {
                path = StringUtils.substringAfter(path, "path=");
                try {
                    path = URLDecoder.decode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("URL编码失败%s", "AttachmentEdit_0",
                                    BOS_SVC_METADATA), e.getMessage()));
                }
                if (path.contains("&")) {
                    path = StringUtils.substringBefore(path, "&");
                }
            }
            String type = attObj.getString(ATT_TYPE);
            int tempfile = attObj.getInt(ATT_TEMPFILE);
            if (tempfile == ATT_OFFICIAL) {
                String url = null;
                try {
                    url = URLEncoder.encode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("URL编码失败%s", "AttachmentEdit_0",
                                    BOS_SVC_METADATA), e.getMessage()));
                }
                // Unlike setBillProperty, OnlyOffice preview mode also counts as non-web here, so
                // the url is passed through encryptSession.
                boolean isWeb = !"mobile".equals(RequestContext.get().getClient()) && !(getView() instanceof IMobileView)
                        && (!ATT_FIELD_MOB.equals(this.getView().getEntityId())
                        || !(this.getView().getParentView() instanceof IMobileView))
                        && !AttachmentPreviewUtil.isOnlyOfficePreView();
                String attUrl = isWeb ? UrlService.getAttachmentDownloadUrl(url)
                        : EncreptSessionUtils.encryptSession(UrlService.getAttachmentDownloadUrl(url));
                attObj.set(ATT_URL, attUrl);
                Map<String, Object> attMap = new HashMap(16);
                attMap.put(ATT_SIZE, attObj.getLong(ATT_SIZE));
                attMap.put(ATT_TYPE, type);

                if (this.getAttachmentModel().ablePreView(attMap)) {
                    // The preview url is the download url with download.do replaced by preview.do.
                    attObj.set(ATT_PREVIEW_URL, attUrl.replace(DOWNLOAD_DO, PREVIEW_DO));
                }
            }
            if (ATT_SUCCESS_STATUS.equals(attObj.get(ATT_STATUS))) {
                attObj.set(ATT_STATUS, ATT_SUCCESS);
            } else if (ATT_UPLOADING_STATUS.equals(attObj.get(ATT_STATUS))) {
                attObj.set(ATT_STATUS, ATT_UPLOADING);
            } else if (ATT_ERROR_STATUS.equals(attObj.get(ATT_STATUS))) {
                attObj.set(ATT_STATUS, ATT_ERROR);
            } else if (ATT_CANCEL_STATUS.equals(attObj.get(ATT_STATUS))) {
                attObj.set(ATT_STATUS, ATT_CANCEL);
            }
            DynamicObject attclone = (DynamicObject) OrmUtils.clone(attObj, false, false);
            DynamicObject userinfo = attObj.getDynamicObject(ATT_CREATOR);
            if (userinfo != null) {
                attclone.set(ATT_CREATOR, userinfo.getLocaleString(ATT_NAME));
            } else {
                attclone.set(ATT_CREATOR, new Locale(""));
            }
            attclone.set(ATT_DESCRIPTION, attObj.getLocaleString(ATT_DESCRIPTION) != null
                    ? attObj.getLocaleString(ATT_DESCRIPTION) : new Locale(""));
            returnObjs.add(attclone);
        }
        return returnObjs;
    }

    /**
     * The returned objects feed getCacheAttachIds, which reads their uid and pk.
     */
    private List<DynamicObject> saveTempAttachments(List<Map<String, Object>> attachs) {
        return this.getAttachmentModel().saveAttachments(this.getModel(), this.getView().getPageId(),
                this.getModel().getDataEntityType().getName(), attachs);
    }

    /**
     * True when the property's parent type is an entry type, covering entry and sub-entry fields.
     */
    protected boolean isEntryProperty(IDataEntityProperty property) {
        IDataEntityType propParentType = property.getParent();
        return propParentType instanceof EntryType;
    }

    /**
     * Returns -1 for header fields; for entry fields it is the entry's current row in the model.
     */
    private int getCurrentRowIndex() {
        int rowIndex = -1;
        if (this.isEntryProperty(this.getProperty())) {
            rowIndex = this.getModel().getEntryCurrentRowIndex(this.getProperty().getParent().getName());
        }
        return rowIndex;
    }

    /**
     * Returns bd_attachment objects keyed by primary key for the given uids. Ids are queried first and then loaded through the cache.
     */
    private Map<Object, DynamicObject> getAttachmentsByUids(List<String> uids) {
        QFilter[] filters = {new QFilter(ATT_UID, "in", uids)};
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(ATT_ENTITYID);
        List<Object> idList = new ArrayList<>();
        // Only column 0, the id, is read, and try-with-resources closes the dataset.
        try (DataSet ds = ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache",
                type.getName(), ATT_ID, filters, null, -1, WithEntityEntryDistinctable.get())) {
            ds.forEach(row -> idList.add(row.get(0)));
        }
        return BusinessDataReader.loadFromCache(idList.toArray(), type);
    }

    /**
     * Reports downloads or previews done on the client. It loads the records for the uids, checks
     * the matching permission and fires the download or preview listeners with the loaded map. Any
     * type other than preview is sent to afterDoOperation as Download; a type neither containing
     * download nor equal to preview fires no listeners and skips the permission check but still
     * reaches afterDoOperation. A denied permission returns before afterDoOperation.
     */
    public void attachOperationCount(Map<String, Object> args) {
        String entityNum = AttachmentKit.getPermissionEntityNum(getView());
        Object billPkId = AttachmentKit.getPermissionBillPkId(getView());

        String operationType = (String) args.get("operationType");
        List<String> uids = (List<String>) args.get(ATT_UID);
        Map<Object, DynamicObject> targetAttachments = getAttachmentsByUids(uids);
        AttachmentOpType attachmentOpType = AttachmentOpType.Download;
        switch (operationType) {
            case "preview":
                attachmentOpType = AttachmentOpType.PreView;
                break;
            default:
                break;
        }

        List<DynamicObject> opList = new ArrayList<>(10);
        for (Object o : targetAttachments.keySet()) {
            opList.add(targetAttachments.get(o));
        }
        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        List<AttachmentInfo> infos = this.packageDynAttachmentInfoList(opList);
        if (operationType.contains("download")) {
            boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
                    "2NJ5XVVCMBCL", getView(), true, getKey(), clientViewProxy);
            if (!hasPermission) {
                return;
            }

            AttachmentDownLoadEvent evt = new AttachmentDownLoadEvent(this, targetAttachments);
            for (AttachmentDownloadListener l : this.downloadListener) {
                l.attachmentAfterDownload(evt);
            }
        } else if ("preview".equals(operationType)) {
            boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
                    "2NJ5VA7D2ONF", getView(), true, getKey(), clientViewProxy);
            if (!hasPermission) {
                return;
            }

            AttachmentPreviewEvent evt = new AttachmentPreviewEvent(this, targetAttachments);
            for (AttachmentPreviewListener l : this.previewListener) {
                l.attachmentAfterPreview(evt);
            }
        }
        managerService.afterDoOperation(infos, attachmentOpType);
    }

    /**
     * Builds one AttachmentInfo per client map from the keys setBillProperty wrote plus attPkId,
     * type, name, size, url, description and billentrypkid. size and url must be present, attPkId
     * must be a Long or null, and description must be an OrmLocaleValue or null, or the casts
     * fail. Create time is uploadTime in millis when given, else the same now for every entry.
     */
    private List<AttachmentInfo> packageAttachmentInfoList(List<Map<String, Object>> attachs) {
        List<AttachmentInfo> resultList = new ArrayList<>(attachs.size());
        Date now = new Date();
        RequestContext rc = RequestContext.get();
        for (int i = 0; i < attachs.size(); i++) {
            Map<String, Object> attMap = attachs.get(i);
            AttachmentInfo attachmentInfo = new AttachmentInfo();
            attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
            attachmentInfo.setAttKey((String) attMap.get(ATT_KEY));
            attachmentInfo.setEntityNum((String) attMap.get(ENTITY_NUM));
            attachmentInfo.setBillPkId((String) attMap.get(BILL_PK_ID));
            attachmentInfo.setAttPkId((Long) attMap.get("attPkId"));
            attachmentInfo.setExt((String) attMap.get(ATT_TYPE));
            Object name = attMap.get(ATT_NAME);
            attachmentInfo.setFileName(name == null ? "" : name.toString());
            attachmentInfo.setFileSize(Long.parseLong(attMap.get(ATT_SIZE).toString()));
            attachmentInfo.setDownloadUrl((String) attMap.get(ATT_URL));
            attachmentInfo
                    .setPreviewUrl(attachmentInfo.getDownloadUrl().replace(DOWNLOAD_DO, PREVIEW_DO));
            OrmLocaleValue description = (OrmLocaleValue) attMap.get(ATT_DESCRIPTION);
            attachmentInfo.setMark(description == null ? "" : description.getLocaleValue());

            attachmentInfo.setCreateTime(now);
            if (attMap.containsKey("uploadTime")) {
                attachmentInfo.setCreateTime(new Date((Long) attMap.get("uploadTime")));
            }

            attachmentInfo.setCreateUserId(rc.getUserId());
            attachmentInfo.setModifyTime(now);

            attachmentInfo.setBillno((String) attMap.get(ATT_BILLNO));

            boolean isWeb = !"mobile".equals(RequestContext.get().getClient()) && !(getView() instanceof IMobileView)
                    && (!ATT_FIELD_MOB.equals(this.getView().getEntityId())
                    || !(this.getView().getParentView() instanceof IMobileView));
            attachmentInfo.setClient(isWeb ? "web" : "mobile");
            attachmentInfo.setAppId((String) attMap.get(APPID));
            attachmentInfo.setFieldType(FieldType.AttachmentEdit);
            attachmentInfo.setFieldKey((String) attMap.get(ATT_KEY));
            attachmentInfo.setBillEntryPkId((String) attMap.get(BILL_ENTRY_PKID));
            resultList.add(attachmentInfo);
        }
        return resultList;
    }

    /**
     * Builds the same infos from loaded bd_attachment objects, recomputing bill context for each
     * object as setBillProperty does. appid, field type, field key and entry pk are not set here.
     */
    private List<AttachmentInfo> packageDynAttachmentInfoList(List<DynamicObject> attachs) {
        List<AttachmentInfo> resultList = new ArrayList<>(attachs.size());
        Date now = new Date();
        for (int i = 0; i < attachs.size(); i++) {
            DynamicObject attObj = attachs.get(i);
            String entityNum = "";
            String billPkId = "";
            String attKey = "";
            String billno = "";

            String entityId = this.getView().getEntityId();
            if (!ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityId) && !ATT_FIELD_MOB.equals(entityId)) {
                // 从表单配置获取
                entityNum = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName())
                        .getEntityTypeId();
                Object pkValue = getModel().getDataEntity().getPkValue();
                billPkId = pkValue == null ? "" : pkValue.toString();

                MainEntityType dataEntityType = getModel().getDataEntityType();
                if (dataEntityType instanceof BillEntityType
                        && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
                    billno = getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
                }
                attKey = this.getKey();
            } else {
                // 从参数获取
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                entityNum = (String) formShowParameter.getCustomParam(LOG_ENTITY_NUM);
                billPkId = (String) formShowParameter.getCustomParam(BILL_PK_ID);
                attKey = (String) formShowParameter.getCustomParam(ATT_KEY);
                billno = (String) formShowParameter.getCustomParam(ATT_BILLNO);
            }

            AttachmentInfo attachmentInfo = new AttachmentInfo();
            attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
            attachmentInfo.setAttKey(attKey);
            attachmentInfo.setAttPkId(attObj.getLong(ATT_ID));
            attachmentInfo.setEntityNum(entityNum);
            attachmentInfo.setBillPkId(billPkId);
            attachmentInfo.setBillno(billno);
            attachmentInfo.setExt(attObj.getString(ATT_TYPE));
            attachmentInfo.setFileName(attObj.getString(ATT_NAME));
            attachmentInfo.setFileSize(attObj.getLong(ATT_SIZE));
            attachmentInfo.setDownloadUrl(attObj.getString(ATT_URL));
            attachmentInfo
                    .setPreviewUrl(attachmentInfo.getDownloadUrl().replace(DOWNLOAD_DO, PREVIEW_DO));
            attachmentInfo.setMark(attObj.getString(ATT_DESCRIPTION));
            attachmentInfo.setCreateTime(now);
            attachmentInfo.setCreateUserId(RequestContext.get().getUserId());

            attachmentInfo.setModifyTime(now);

            boolean isWeb = !"mobile".equals(RequestContext.get().getClient()) && !(getView() instanceof IMobileView)
                    && (!ATT_FIELD_MOB.equals(this.getView().getEntityId())
                    || !(this.getView().getParentView() instanceof IMobileView));
            attachmentInfo.setClient(isWeb ? "web" : "mobile");
            resultList.add(attachmentInfo);
        }
        return resultList;
    }

    /**
     * Copies the manager service's decisions back. When data and infos have the same size, each
     * map gets hiddenBtn and a four-character visible string of 1/0 flags for preview, download,
     * rename and delete; example: preview and download allowed, rename and delete denied gives
     * 1100. The first info that is not visible hides the control and the first not enabled
     * disables it, using attachmentfield inside the entry upload form and otherwise the info's
     * attKey; later infos change nothing.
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
            }

            if (visible && !attachmentInfo.isVisible()) {
                visible = false;
                if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(this.getView().getEntityId())) {
                    this.getView().setVisible(visible, "attachmentfield");
                } else {
                    this.getView().setVisible(visible, attachmentInfo.getAttKey());
                }
            }

            if (enable && !attachmentInfo.isEnable()) {
                enable = false;
                if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(this.getView().getEntityId())) {
                    this.getView().setEnable(enable, "attachmentfield");
                } else {
                    this.getView().setEnable(enable, attachmentInfo.getAttKey());
                }
            }
        }
        return data;
    }

    /**
     * 权限控制
     * permissionquery事件回调
     */
    public void permissionQuery(Map<String, Object> args) {
        AttachmentKit.permissionQuery(getKey(), args, getView(), clientViewProxy);
    }

    /**
     * 需要加密时，打开加密下载的表单
     */
    public void beforeDownload(Map<String, Object> attach) {
        if (needEncrypt()) {
            FormShowParameter showParameter = AttachmentManageUtil.getFormParameterForEncrypt("0");
            // Whether fileInfo is present, not its value, picks download-all over single download;
            // both callbacks go to the encrypt handler with this field's key as methodKey.
            Object fileInfo = attach.get("fileInfo");
            if (null != fileInfo) {
                showParameter.setCloseCallBack(
                        new CloseCallBack("kd.bos.form.field.AttachmentEditEncrypt", "encryptDownloadAll"));
                showParameter.setCustomParam("encryptType", "3");// 点 下载所有 为3
            } else {
                Object uid = attach.get(ATT_UID);
                showParameter.setCloseCallBack(
                        new CloseCallBack("kd.bos.form.field.AttachmentEditEncrypt", "encryptDownload"));
                showParameter.setCustomParam(ATT_UID, uid);// 点击下载,uid
            }
            showParameter.setCustomParam("methodKey", getKey());// 附件字段key
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Inside the entry upload form the decision is made for the parent page, found by its page id
     * without plugins; a blank parent id logs an error and gives false.
     */
    private boolean needEncrypt() {
        boolean needEncrypt;
        if (StringUtils.equals(this.getView().getEntityId(), ATT_ENTRYGRID_UPLOADVIEW_FORMID)) {
            // 分录附件上传页面取父页面判断
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            if (StringUtils.isBlank(parentPageId)) {
                log.error("get parent page id is empty");
                return false;
            }
            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
            needEncrypt = AttachmentManageUtil.needEncrypt(parentView, false);
        } else {
            needEncrypt = AttachmentManageUtil.needEncrypt(this.getView(), false);
        }
        return needEncrypt;
    }


    /**
     * Opens a new tab that previews the field's attachments in the client's order with
     * activedIndex selected. Display clones get a temp-file preview url when their url is a
     * temp-file download or no preview url is stored; types the model cannot preview are left
     * unchanged but stay in the list. Download permission is checked without blocking and passed
     * to the tab.
     */
    public void previewByNewTab(Map<String, Object> params) {
        int activedIndex = (int) params.get("activedIndex");
        ArrayList<String> sortedUidList = (ArrayList<String>) params.get("sortedUids");
        DynamicObjectCollection dynamicObjects = getAttachColl(params);
        DynamicObjectCollection attObjs = this.getAttObjs(dynamicObjects,
                this.getView().getModel().getDataEntity().getDataEntityType().getName());
        for (DynamicObject att : attObjs) {
            String type = String.valueOf(att.get(ATT_TYPE));
            Object size = att.get(ATT_SIZE);
            Map<String, Object> param = AttachmentKit.ablePreViewParam(type, size);
            if (!this.getAttachmentModel().ablePreView(param)) {
                continue;
            }
            String url = String.valueOf(att.get(ATT_URL));
            if (url.contains("tempfile/download.do?configKey") || StringUtils.isBlank(att.get(ATT_PREVIEW_URL))) {
                String previewUrl = this.getAttachmentModel().getTempFilePreviewUrl(url);
                att.set(ATT_PREVIEW_URL, previewUrl);
            }
        }

        // 下载权限
        boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null,
                AttachmentKit.getPermissionEntityNum(this.getView()), AttachmentKit.getPermissionBillPkId(this.getView()),
                "2NJ5XVVCMBCL", this.getView(), false, getKey(), clientViewProxy);

        // 对附件进行排序
        this.sortAtt(attObjs, sortedUidList);

        // 构建参数
        FormShowParameter formParameterForNewTab = AttachmentKit.getFormParameterForNewTab(attObjs, activedIndex,
                hasPermission);
        this.getView().showForm(formParameterForNewTab);
    }

    /**
     * Sorts by position in sortedUidList. A uid not in the list gets -1 and sorts first; example:
     * list [b, a] puts b before a, and an unknown c before both.
     */
    private void sortAtt(DynamicObjectCollection attObjs, ArrayList<String> sortedUidList) {
        Collections.sort(attObjs, (d1, d2) -> {
            int pos1 = sortedUidList.indexOf(d1.get(ATT_UID));
            int pos2 = sortedUidList.indexOf(d2.get(ATT_UID));
            return pos1 - pos2;
        });
    }
}
