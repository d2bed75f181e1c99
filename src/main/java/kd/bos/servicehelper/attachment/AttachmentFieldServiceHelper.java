/*
 * Keeps the attachment-field records of the bd_attachment entity in step with the page and the
 * file store. saveAttachments turns the client's upload maps, keyed by uid, into new records or
 * status updates. saveTempAttachments later moves a page's successful temporary uploads into the
 * attachment file service and clears their pageid. Removal runs on a shared five-thread pool:
 * relation-table rows are deleted first, and the record and stored file are deleted only when
 * checkRefByPath finds no other reference to the path. The remaining methods answer queries about
 * preview URLs, expired temporary files, references and single records, and edit the description,
 * name and dragseq.
 */
package kd.bos.servicehelper.attachment;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempTransResult;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AttachmentFieldServiceHelper {

    /**
     * Property names of the attachment entity; the same keys are read from the incoming attachment
     * maps, so a map must use these names.
     */
    private static final String ATT_ID = "id";
    private static final String BILL_NUMBER = "number";
    private static final String BILL_PAGEID = "pageid";
    private static final String ATT_NAME = "name";
    private static final String ATT_SIZE = "size";
    private static final String ATT_UID = "uid";
    private static final String ATT_URL = "url";
    private static final String ATT_TYPE = "type";
    private static final String ATT_CREATOR = "creator";
    private static final String ATT_CREATETIME = "createtime";
    private static final String ATT_MODIFYTIME = "modifytime";

    private static final String ATT_DESCRIPTION = "description";
    private static final String ATT_STATUS = "status";
    private static final String ATT_TEMPFILE = "tempfile";
    private static final String ATT_SORT = "sort";
    private static final String FILESOURCE = "filesource";
    private static final String DRAGSEQ = "dragseq";
    private static final String ATT_UPLOADING = "uploading";
    private static final String ATT_SUCCESS = "success";
    private static final String ATT_ERROR = "error";
    private static final String ATT_CANCEL = "canceled";

    /**
     * Stored status codes. setAttStatus maps the client words "success", "uploading" and "error"
     * to them, and getAttStatus maps them back; any other word is stored as the cancel code.
     */
    private static final String ATT_UPLOADING_STATUS = "A";
    private static final String ATT_SUCCESS_STATUS = "B";
    private static final String ATT_ERROR_STATUS = "C";
    private static final String ATT_CANCEL_STATUS = "D";

    private static final String ATT_ENTITYID = "bd_attachment";

    /**
     * Values of the tempfile flag: 0 marks a file still in the temporary cache, 1 marks a file in
     * the attachment file service. The query filters compare against the character form.
     */
    private static final int ATT_TEMP = 0;
    private static final String ATT_TEMP_CHAR = "0";
    private static final int ATT_OFFICIAL = 1;
    /**
     * Characters that replaceSpeSymbol turns into "_" in the file name before it becomes part of a
     * file-service path.
     */
    private static final String[] SPECIAL_SYMBOLS = {"%", "=", "+", "&"};
    /**
     * Substring found only in temporary-cache download URLs; its presence decides whether a path
     * is removed from the temp cache or from the file service.
     */
    private static final String CONFIG_KEY = "tempfile/download.do?configKey";
    private static final String ENABLE_PRE_VIEW = "enablePreView";
    private static final String ERR_MSG = "errMsg";
    private static final String BOS_SERVICEHELPER = "bos-servicehelper";

    private static final String ENTITY_BOS_ATTACH_OPLOG = "bos_attachment_oplog";

    private static Log log = LogFactory.getLog(AttachmentFieldServiceHelper.class);

    /**
     * Five worker threads shared by every asynchronous removal in this class; callers return
     * before their removal has run, and extra tasks wait for a free thread.
     */
    private static final ThreadPool threadPool =
            ThreadPools.newFixedThreadPool(AttachmentFieldServiceHelper.class.getSimpleName(), 5);

    private static final String BOS_SVC_METADATA = "bos-svc-metadata";


    /**
     * Matches the incoming maps to existing records by uid, updates the existing records whose
     * status changed, creates records for the rest, then persists both groups. It returns every
     * matched or created record: existing ones first, in dragseq order, then new ones in input
     * order. formId is not read.
     */
    public static List<DynamicObject> saveAttachments(final String formId, final String pageId, List<Map<String, Object>> attachments) {
        DynamicObjectType entityType = (DynamicObjectType) ORM.create().getDataEntityType(ATT_ENTITYID);
        DynamicObjectCollection attObjs = new DynamicObjectCollection(entityType, null);
        // Receives existing records whether or not they changed, followed by the new ones; this
        // list is the return value, while attObjs holds only what must be written.
        List<DynamicObject> allAttObjs = new ArrayList<DynamicObject>(attachments.size());// 包括新老附件
        // Linked map, so new attachments keep the input order; a second map with the same uid
        // replaces the first.
        Map<Object, Map<String, Object>> uidAttachs = Maps.newLinkedHashMapWithExpectedSize(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            uidAttachs.put(attachment.get(ATT_UID), attachment);
        }
        // Existing records found here are taken out of uidAttachs by updateExistAttachments, so
        // whatever is left in the map is new.
        Map<Object, DynamicObject> existingAttMap = BusinessDataServiceHelper.loadFromCache(ATT_ENTITYID, new QFilter[]{
                new QFilter(ATT_UID, "in", uidAttachs.keySet())
        });
        if (existingAttMap != null && existingAttMap.size() > 0) {
            // Name to dragseq, with -1 when dragseq is absent; on duplicate names the first map
            // wins. Maps without a name are left out, and a dragseq that is not an Integer throws
            // ClassCastException.
            Map<String, Integer> nameToDragSeqMap = attachments.stream().filter(item -> item.get(ATT_NAME) != null).collect(Collectors.toMap(item -> item.get(ATT_NAME).toString(),
                    item -> (Integer) Optional.ofNullable(item.get(DRAGSEQ)).orElse(-1),
                    (v1, v2) -> v1));
            List<DynamicObject> dyList = new ArrayList<>(existingAttMap.values());
            // Sorts by dragseq only when both names have an entry; otherwise it returns 0 and
            // List.sort, being stable, keeps the pair in place. Example: a with seq 2 and b with
            // seq 0 gives 2 - 0 = 2, so b comes first.
            dyList.sort((o1, o2) -> {
                if (nameToDragSeqMap.get(o1.getString(ATT_NAME)) != null && nameToDragSeqMap.get(o2.getString(ATT_NAME)) != null) {
                    return nameToDragSeqMap.get(o1.getString(ATT_NAME)) - nameToDragSeqMap.get(o2.getString(ATT_NAME));
                }
                return 0;
            });
            updateExistAttachments(dyList, uidAttachs, attObjs, allAttObjs);
        }

        // One entry per created attachment, in the same order the new records are appended to
        // attObjs; the pk matching below depends on that.
        List<AttachmentInfo> triggerAfterDoOperationAttachs = new ArrayList<>(uidAttachs.size());

        if (!uidAttachs.isEmpty()) {
            createNewAttachments(uidAttachs, attObjs, allAttObjs, triggerAfterDoOperationAttachs, pageId);
        }
        // Records whose Long pk is still 0 are inserted; those with a non-zero Long pk are
        // updated. A record whose pk is not a Long is written by neither call.
        SaveServiceHelper.save(attObjs.stream().filter(item -> item.getPkValue() instanceof Long && (Long) item.getPkValue() == 0L).toArray(DynamicObject[]::new));
        SaveServiceHelper.update(attObjs.stream().filter(item -> item.getPkValue() instanceof Long && (Long) item.getPkValue() != 0L).toArray(DynamicObject[]::new));

        if (!triggerAfterDoOperationAttachs.isEmpty()) {
            // 新附件追加在 attObjs 末尾，前面是状态有变化的已有附件
            int offset = attObjs.size() - triggerAfterDoOperationAttachs.size();
            for (int i = 0; i < triggerAfterDoOperationAttachs.size(); i++) {
                triggerAfterDoOperationAttachs.get(i).setAttPkId(attObjs.get(offset + i).getLong(ATT_ID));
            }
            // The upload event goes out only for newly created records, never for status updates.
            IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService("IAttachmentManagerService");
            managerService.afterDoOperation(triggerAfterDoOperationAttachs, AttachmentOpType.Upload);
        }
        return allAttObjs;
    }

    /**
     * Builds one unsaved record per map left in uidAttachs, adds it to both lists, and queues an
     * AttachmentInfo for the upload event. pageId is stored on every record.
     */
    private static void createNewAttachments(Map<Object, Map<String, Object>> uidAttachs, DynamicObjectCollection attObjs, List<DynamicObject> allAttObjs, List<AttachmentInfo> triggerAfterDoOperationAttachs, String pageId) {
        Date now = new Date();
        for (Map.Entry<Object, Map<String, Object>> entry : uidAttachs.entrySet()) {
            Map<String, Object> attachment = entry.getValue();
            DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject(ATT_ENTITYID);
            String fileName = (String) attachment.get(ATT_NAME);
            // The extension is the text after the last dot: "report.final.pdf" gives "pdf". A name
            // without a dot gives the whole name, since lastIndexOf returns -1 and the substring
            // starts at 0.
            String type = fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
            // Size is parsed from its string form, so 2048 and "2048" both work; a missing size is
            // stored as 0.
            long size = attachment.get(ATT_SIZE) == null ? 0 : Long.parseLong(attachment.get(ATT_SIZE).toString());
            attObj.set(ATT_NAME, fileName);
            attObj.set(ATT_SIZE, size);
            attObj.set(ATT_UID, attachment.get(ATT_UID));
            attObj.set(ATT_URL, attachment.get(ATT_URL));
            attObj.set(ATT_TYPE, type);
            attObj.set(ATT_DESCRIPTION, attachment.get(ATT_DESCRIPTION));
            attObj.set(FILESOURCE, attachment.get(FILESOURCE));
            attObj.set(DRAGSEQ, attachment.get(DRAGSEQ));

            Object attSortObj = attachment.get(ATT_SORT);
            if (attSortObj != null) {
                attObj.set(ATT_SORT, attSortObj);
            }
            // A String URL without the temp marker counts as already official (1). A null URL, a
            // URL of another type, or a temp-cache URL stays temporary (0) until
            // saveTempAttachments moves it.
            if (attachment.get(ATT_URL) instanceof String && !String.valueOf(attachment.get(ATT_URL)).contains(CONFIG_KEY)) {
                attObj.set(ATT_TEMPFILE, ATT_OFFICIAL);
            } else {
                attObj.set(ATT_TEMPFILE, ATT_TEMP);
            }
            // pageid links the record to the open page; saveTempAttachments, removeTempAttachments
            // and the timeout checks all select by it.
            attObj.set(BILL_PAGEID, pageId);
            attObj.set(BILL_NUMBER, UUID.randomUUID().toString());
            setAttStatus(attObj, attachment);
            // Creation time defaults to now; an "uploadTime" entry must hold a Long of epoch
            // milliseconds, or the cast below throws.
            attObj.set(ATT_CREATETIME, now.getTime());
            //如果附件有指定上传时间则使用该时间
            if (attachment.containsKey("uploadTime")) {
                attObj.set(ATT_CREATETIME, new Date((Long) attachment.get("uploadTime")));
            }
            // A given modifytime must also be a Long of epoch milliseconds; otherwise the shared
            // "now" is used.
            Object modifyTime = attachment.get(ATT_MODIFYTIME);
            if (modifyTime == null) {
                attObj.set(ATT_MODIFYTIME, now.getTime());
            } else {
                attObj.set(ATT_MODIFYTIME, new Date((Long) modifyTime));
            }
            attObj.set(ATT_CREATOR, RequestContext.get().getUserId());

            try {
                // The catch only logs the type names of both collections and rethrows, so the
                // failure still reaches the caller.
                attObjs.add(attObj);
                allAttObjs.add(attObj);
            } catch (Exception e) {
                log.error("attobj ***** attObj.getDataEntityType() is null ? *** " + (attObj.getDataEntityType() == null));
                log.error("attobj ***** type is *** " + attObj.getDataEntityType().getDisplayName());
                log.error("attObjs ***** type is *** " + attObjs.getDynamicObjectType().getDisplayName());
                log.error("attobj ***** type is *** " + attObj.getDataEntityType().getExtendName());
                log.error("attObjs ***** type is *** " + attObjs.getDynamicObjectType().getExtendName());
                throw e;
            }
            //组装附件上传成功，触发操作事件参数。
            AttachmentInfo attachmentInfo = attFieldObjToAttachmentInfo(attObj);
            // These keys are copied from the raw map and cast to String, so a non-String value
            // here throws ClassCastException.
            attachmentInfo.setEntityNum((String) attachment.get("entityNum"));
            attachmentInfo.setBillPkId((String) attachment.get("billPkId"));
            attachmentInfo.setAttKey((String) attachment.get("attKey"));
            attachmentInfo.setClient((String) attachment.get("client"));
            attachmentInfo.setBillno((String) attachment.get("billno"));

            triggerAfterDoOperationAttachs.add(attachmentInfo);
        }
    }

    /**
     * For each loaded record with a map of the same uid, the map is taken out of uidAttachs. When
     * the status changed, the status, URL and sort are copied from the map and the record is
     * queued for writing. Every matched record goes to allAttObjs either way.
     */
    private static void updateExistAttachments(Collection<DynamicObject> existingAtts, Map<Object, Map<String, Object>> uidAttachs, DynamicObjectCollection attObjs, List<DynamicObject> allAttObjs) {
        for (DynamicObject att : existingAtts) {
            // Removing the entry keeps createNewAttachments from creating a second record for the
            // same uid.
            Map<String, Object> attachment = uidAttachs.remove(att.get(ATT_UID));
            if (attachment == null) {
                continue;
            }
            //判断状态是否改变，若改变更新URL及状态
            if (!StringUtils.equals(attachment.get(ATT_STATUS).toString(), getAttStatus(att.get(ATT_STATUS).toString()))) {
                setAttStatus(att, attachment);
                att.set(ATT_URL, attachment.get(ATT_URL));
                Object attSortObj = attachment.get(ATT_SORT);
                if (attSortObj != null) {
                    att.set(ATT_SORT, attSortObj);
                }
                try {
                    attObjs.add(att);
                } catch (Exception e) {
                    throw e;
                }
            }
            // Added even when unchanged, so the caller gets back every attachment it sent that
            // already existed.
            allAttObjs.add(att);
        }
    }

    /**
     * 将数据库中附件实体对象转换成云附件对象
     *
     * @param attObj
     * @return
     */
    private static AttachmentInfo attFieldObjToAttachmentInfo(DynamicObject attObj) {
        // The preview URL is the download URL with "download.do" replaced by "preview.do", so the
        // record needs a URL. The creator is the current request user and the modify time is the
        // moment of conversion, not values read from the record.
        AttachmentInfo attachmentInfo = new AttachmentInfo();
        Date now = new Date();
        attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
        attachmentInfo.setExt(attObj.getString(ATT_TYPE));
        attachmentInfo.setFileName(attObj.getString(ATT_NAME));
        attachmentInfo.setFileSize(attObj.getLong(ATT_SIZE));
        attachmentInfo.setDownloadUrl(attObj.getString(ATT_URL));
        attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace("download.do", "preview.do"));
        attachmentInfo.setMark(attObj.getString(ATT_DESCRIPTION));
        attachmentInfo.setCreateTime(attObj.getDate(ATT_CREATETIME));
        attachmentInfo.setCreateUserId(RequestContext.get().getUserId());
        attachmentInfo.setModifyTime(now);
        return attachmentInfo;
    }

    /**
     * The argument is either a JSON object with PkId, PageId and BillNo, or a bare pageId. When
     * parsing fails, the whole string is used as pageId, pkId stays "0" and billNo stays "".
     */
    public static void saveTempAttachments(String attachmentFieldString) {

        String pageId = attachmentFieldString;
        String pkId = "0";
        String billNo = "";
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> attachmentField = SerializationUtils.fromJsonString(attachmentFieldString, Map.class);
            Object pkIdObj = attachmentField.get("PkId");
            pkId = pkIdObj == null ? "0" : pkIdObj.toString();
            pageId = attachmentField.get("PageId").toString();
            // A missing BillNo becomes the text "null" through String.valueOf.
            billNo = String.valueOf(attachmentField.get("BillNo"));

        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        // Only successful, still-temporary attachments of this page are promoted.
        QFilter[] filters = {new QFilter(ATT_TEMPFILE, "=", ATT_TEMP_CHAR), new QFilter(BILL_PAGEID, "=", pageId),
                new QFilter(ATT_STATUS, "=", ATT_SUCCESS_STATUS)};
        String selectFields = "id,name,tempfile,url,pageid,size,type,description,createtime";

        DynamicObject[] atts = BusinessDataServiceHelper.load(ATT_ENTITYID, selectFields, filters);

        // The threshold is in kilobytes and is multiplied by 1024 below; 0 turns the size refresh
        // off.
        long compressPicSize = AttachmentServiceHelper.getCompressPicSize();

        Map<Object, DynamicObject> attPkMap = Maps.newHashMapWithExpectedSize(atts.length);
        List<AttachmentInfo> infos = new ArrayList<>(10);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (int i = 0; i < atts.length; i++) {
            String tempUrl = (String) atts[i].get(ATT_URL);
            String name = String.valueOf(atts[i].get(ATT_NAME));
            Object attPkId = atts[i].getPkValue();
            attPkMap.put(attPkId, atts[i]);
            // Only temp-cache URLs are moved. Other rows that match the filter are saved again
            // unchanged and still take part in the Save event.
            if (tempUrl.contains(CONFIG_KEY)) {
                String path = saveTempToFileService(tempUrl, attPkId, name);
                atts[i].set(ATT_URL, path);
                atts[i].set(ATT_TEMPFILE, ATT_OFFICIAL);
                //当前页面id为空，防止被移除临时和没有关联附件
                atts[i].set(BILL_PAGEID, "");
                String extName = name != null ? name.substring(name.lastIndexOf('.') + 1) : "";
                // For an image extension whose stored size is over the threshold, the size is
                // re-read from the file service. Example: threshold 500 gives 512000 bytes, so a
                // 600000-byte png is refreshed.
                if ("jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tif,wmf".contains(extName.toLowerCase())
                        && (compressPicSize != 0L && Long.parseLong(atts[i].get(ATT_SIZE).toString()) > compressPicSize * 1024L)) {
                    atts[i].set(ATT_SIZE, fileService.getFileSize(path));
                }
            }
        }

        // The save runs in a requiresNew transaction that try-with-resources closes, so it commits
        // apart from any transaction the caller holds.
        try (TXHandle h = TX.requiresNew()) {
            SaveServiceHelper.save(atts);
        }

        // Operation-log rows of type "1" for the promoted ids supply the entity, field key and
        // client that the Save event needs.
        QFilter filter = new QFilter("OPTYPE", "=", "1").and(new QFilter("ATTPKID", "in", attPkMap.keySet()));
        QFilter[] qFilters = {filter};

        Map<Object, DynamicObject> opLogObjCol = BusinessDataServiceHelper.loadFromCache(ENTITY_BOS_ATTACH_OPLOG, qFilters);

        for (Map.Entry<Object, DynamicObject> entry : opLogObjCol.entrySet()) {
            DynamicObject opLogObj = entry.getValue();
            long attPkId = opLogObj.getLong("ATTPKID");

            // The primitive id is boxed to a Long for the lookup, so it only matches when the
            // record pk values are Longs.
            if (attPkMap.get(attPkId) == null) {
                continue;
            }

            AttachmentInfo attachmentInfo = attFieldObjToAttachmentInfo(attPkMap.get(attPkId));
            attachmentInfo.setAttPkId(opLogObj.getLong("ATTPKID"));
            attachmentInfo.setAttKey(opLogObj.getString("ATTKEY"));
            DynamicObject bizobj = opLogObj.getDynamicObject("BIZOBJ");
            // A log row without a business object, or whose object has no number, gets an empty
            // entity number.
            if (bizobj != null && bizobj.getString("NUMBER") != null) {
                attachmentInfo.setEntityNum(bizobj.getString("NUMBER"));
            } else {//通用组件上传的附件无实体编码
                attachmentInfo.setEntityNum("");
            }
            // The bill pk and bill number from the argument are applied to every event entry.
            attachmentInfo.setBillPkId(pkId);
            attachmentInfo.setClient(opLogObj.getString("CLIENTTYPE"));
            attachmentInfo.setBillno(billNo);
            infos.add(attachmentInfo);
        }
        if (!infos.isEmpty()) {
            IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService("IAttachmentManagerService");
            managerService.afterDoOperation(infos, AttachmentOpType.Save);
        }
    }

    /**
     * Stores one temporary file in the attachment file service and returns its new path. When the
     * temp cache supports it, the file is moved directly; otherwise it is downloaded, uploaded,
     * and the temp entry is removed.
     */
    public static String saveTempToFileService(String tempUrl, Object attPkId, String fileName) {
        FileService service = FileServiceFactory.getAttachmentFileService();

        String url = "";

        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();

        // 32 hex characters without hyphens form a fresh folder, so two uploads with the same name
        // never target the same path.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // The file name is sanitised before being placed in the path. Example: "a+b&c.txt" becomes
        // "a_b_c.txt".
        String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, attPkId, uuid + "/" + replaceSpeSymbol(fileName));

        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        // The cast requires the cache to implement TempFileCacheDownloadable; otherwise a
        // ClassCastException occurs before either branch runs.
        TempFileCacheDownloadable downloadable = (TempFileCacheDownloadable) tempFileCache;
        InputStream inputStream;

        // The item starts with no stream. The move branch supplies the temp URL and the upload
        // branch supplies the stream.
        FileItemExt fileItem = new FileItemExt(fileName, path, null);
        fileItem.setSource(FileSource.ATTACHMENT_FIELD);
        fileItem.setComputeDigest(true);
        fileItem.setCreateNewFileWhenExists(true);
        fileItem.setVerified(true);
        //支持时直接移动临时文件，否则下载后重新上传
        if (tempFileCache.supportTempToData(tempUrl)) {
            fileItem.setTempFileUrl(tempUrl);
            List<FileItem> fileItemList = new ArrayList<FileItem>(1);
            fileItemList.add(fileItem);
            List<TempTransResult> tempTransResults = service.moveTempFile(fileItemList);
            // Only one item is sent, so the first result holds its stored path.
            url = tempTransResults.get(0).getPath();
        } else {
            try {
                // Any failure while parsing the URL or downloading is logged and replaced by a
                // KDException with code GET_TEMP_FILE_ERROR.
                Map<String, String> params = AttachmentServiceHelper.parseUrl(tempUrl);
                TempFileCacheDownloadable.Content content = downloadable.download(params);
                inputStream = content.getInputStream();
            } catch (Exception e) {
                log.error(e);
                throw new KDException(
                        new ErrorCode("GET_TEMP_FILE_ERROR", ResManager.loadKDString("临时文件获取失败。", "AttachmentServiceHelper_0", BOS_SVC_METADATA, new Object[0])),
                        new Object[0]);
            }

            fileItem.setInputStream(inputStream);

            // The stream is closed even when the upload throws. In that case the temp entry below
            // is not removed.
            try {
                url = service.upload(fileItem);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
            tempFileCache.remove(tempUrl);
        }
        return url;
    }

    /**
     * Finds the record by the map's uid and does nothing if there is none. The rest runs on the
     * pool, so the caller returns before anything is deleted. The map's billPkId chooses which
     * relation row to drop.
     */
    public static void removeAttachments(final String formId, final String tableName, Map<String, Object> attachments) {
        QFilter[] filters = {new QFilter(ATT_UID, "=", attachments.get(ATT_UID))};
        DynamicObject attObj = BusinessDataServiceHelper.loadSingle(ATT_ENTITYID, "id,url", filters);
        if (null != attObj) {
            Object attPkId = attObj.getPkValue();
            // 业务数据主键
            Object billPkId = attachments.get("billPkId");
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(ATT_ENTITYID);

                    String path = attObj.getString(ATT_URL);
                    // 有业务关联
                    if (StringUtils.isNotEmpty(tableName)) {
                        // The relation row for this attachment and bill is removed first; the
                        // record and file are deleted only if checkRefByPath then reports no
                        // reference to the path.
                        removeRelateTableByAttIdAndBillPkId(formId, tableName, attPkId, billPkId);

                        boolean canDelete = !AttachmentServiceHelper.checkRefByPath(path);
                        if (canDelete) {
                            DeleteServiceHelper.delete(entityType, new Object[]{attPkId});
                            // A temp-cache path is removed from the temp cache. Any other path is
                            // deleted from the file service together with its bill-file mapping
                            // record.
                            if (path.contains(CONFIG_KEY)) {
                                CacheFactory.getCommonCacheFactory().getTempFileCache().remove(path);
                            } else {
                                FileServiceFactory.getAttachmentFileService().delete(path);
                                BillFileMappingWriter.removeMappingRecord(path, "attach");
                            }
                            //删除元之家预览文件
                            removeYzjPreviewFile(path);
                        }
                    } else {
                        return;
                    }
                }
            });
        }
    }

    /**
     * 删除元之家预览文件
     *
     * @param path
     */
    private static void removeYzjPreviewFile(String path) {
        // Does nothing for null or temp-cache paths, or when the preview type is not "1". Failures
        // are only logged, so the removal that called it carries on.
        if (path == null || path.contains(CONFIG_KEY)) {
            return;
        }
        if ("1".equals(ParamUtil.getPreviewType())) {
            try {
                FileServiceFactory.getAttachmentFileService().deletePreviewWps(path, ParamUtil.getYzjParam());
            } catch (Exception e) {
                log.error("移除元之家预览文件失败,meg:" + e.getMessage());
            }
        }
    }

    @Deprecated
    public static void removeAttachmentsByAttPkIds(String entityNum, String tableName, Object[] attPkIds) {
        // Passes a null entry id, which becomes the single element of the id array in the next
        // overload.
        removeAttachmentsByAttPkIds(entityNum, tableName, attPkIds, null);
    }

    @Deprecated
    public static void removeAttachmentsByAttPkIds(String entityNum, String tableName, Object[] attPkIds, Object entryPkId) {
        removeAttachmentsByAttPkIds(entityNum, tableName, attPkIds, entryPkId, false);
    }

    @Deprecated
    public static void removeAttachmentsByAttPkIds(String entityNum, String tableName, Object[] attPkIds, Object entryPkId, boolean isHead) {
        // The single id is wrapped in a one-element array; the removers look only at element 0
        // unless isFormList is set, which these overloads always pass as false.
        Object[] entryPkIds = {entryPkId};
        if (isHead) {
            asynRemove(entityNum, tableName, attPkIds, entryPkIds, AttachmentRemoveSource.HEAD, false);
        } else {
            asynRemove(entityNum, tableName, attPkIds, entryPkIds, AttachmentRemoveSource.ENTRY, false);
        }
    }

    @Deprecated
    public static void removeAttachmentsByAttPkIdsAndFId(String entityNum, String tableName, Object[] attPkIds, Object fid, boolean isHead) {
        // Same wrapping as above. The fid goes through the same target-id slot, so with isHead
        // false it is matched against FEntryId, not FId.
        Object[] fids = {fid};
        if (isHead) {
            asynRemove(entityNum, tableName, attPkIds, fids, AttachmentRemoveSource.HEAD, false);
        } else {
            asynRemove(entityNum, tableName, attPkIds, fids, AttachmentRemoveSource.ENTRY, false);
        }
    }

    /**
     * 批量异步删除附件
     *
     * @param entityNum
     * @param tableName
     * @param attPkIds
     * @param targetIds
     * @param removeSource
     * @param isFormList
     */
    public static void batchRemoveAtt(String entityNum, String tableName, Object[] attPkIds, Object[] targetIds, AttachmentRemoveSource removeSource, boolean isFormList) {
        // Target ids are bill, entry or detail ids depending on removeSource. isFormList true
        // deletes by every id in the array; false matches only the first id together with each
        // attachment.
        asynRemove(entityNum, tableName, attPkIds, targetIds, removeSource, isFormList);
    }

    private static void asynRemove(String entityNum, String tableName, Object[] attPkIds, Object[] targetIds, AttachmentRemoveSource removeSource, boolean isFormList) {
        // Runs doRemove on the shared pool; the caller does not wait for it or see its result.
        threadPool.execute(() ->
                doRemove(entityNum, tableName, attPkIds, targetIds, removeSource, isFormList)
        );
    }

    /**
     * 删除附件关联数据，无其他引用时删除附件及文件
     *
     * @param entityNum
     * @param tableName
     * @param attPkIds
     * @param targetIds
     * @param removeSource
     * @param isFormList
     */
    private static void doRemove(String entityNum, String tableName,
                                 Object[] attPkIds, Object[] targetIds, AttachmentRemoveSource removeSource, boolean isFormList) {
        // Removes relation rows for each loaded attachment, then deletes the records and files of
        // those no longer referenced. Ids with no record are not loaded, so they are skipped.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ATT_ENTITYID);
        List<Object> deleteIds = new ArrayList<>(16);
        List<String> deletePaths = new ArrayList<>(16);

        DynamicObject[] deleteAttList = BusinessDataServiceHelper.load(attPkIds, entityType);
        for (DynamicObject att : deleteAttList) {
            // 有业务关联
            if (StringUtils.isNotEmpty(tableName)) {
                //根据附件类型移除关联表
                if (removeSource == AttachmentRemoveSource.HEAD) {
                    removeHeadAtt(entityNum, tableName, att, targetIds, isFormList);
                }
                if (removeSource == AttachmentRemoveSource.ENTRY) {
                    removeEntryAtt(entityNum, tableName, att, targetIds, isFormList);
                }
                if (removeSource == AttachmentRemoveSource.SUB_ENTRY) {
                    removeSubEntryAtt(entityNum, tableName, att, targetIds, isFormList);
                }

                String path = att.getString(ATT_URL);
                // Candidates are only collected here, so all records are deleted in one call
                // before any file is touched.
                boolean canDelete = !AttachmentServiceHelper.checkRefByPath(path);
                if (canDelete) {
                    deleteIds.add(att.getPkValue());
                    deletePaths.add(att.getString(ATT_URL));
                }
            }
        }
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(entityType, deleteIds.toArray());
        }
        // Files go after the records. A temp-cache path is removed from the cache; any other path
        // is deleted from the file service along with its mapping record.
        for (String path : deletePaths) {
            if (path.contains(CONFIG_KEY)) {
                CacheFactory.getCommonCacheFactory().getTempFileCache().remove(path);
            } else {
                FileServiceFactory.getAttachmentFileService().delete(path);
                BillFileMappingWriter.removeMappingRecord(path, "attach");
            }

            removeYzjPreviewFile(path);
        }

    }

    /**
     * 删除表头附件
     *
     * @param entityNum
     * @param tableName
     * @param att
     * @param billPkIds
     * @param isFormList
     */
    private static void removeHeadAtt(String entityNum, String tableName, DynamicObject att, Object[] billPkIds, boolean isFormList) {
        // A blank first id removes every row of the table that points to this attachment. In list
        // mode, all rows of the given bills are removed whatever attachment they hold, and this
        // repeats for each attachment in the batch. Otherwise only the row pairing this attachment
        // with the first bill id is removed.
        if (StringUtils.isBlank(billPkIds[0])) {
            removeRelateTable(entityNum, tableName, att.getPkValue());
            return;
        }
        if (isFormList) {
            removeRelateTableByBillPkId(entityNum, tableName, billPkIds);
        } else {
            removeRelateTableByAttIdAndBillPkId(entityNum, tableName, att.getPkValue(), billPkIds[0]);
        }
    }

    /**
     * 删除分录附件
     *
     * @param entityNum
     * @param tableName
     * @param att
     * @param entryPkIds
     * @param isFormList
     */
    private static void removeEntryAtt(String entityNum, String tableName, DynamicObject att, Object[] entryPkIds, boolean isFormList) {
        // Same three cases as removeHeadAtt, keyed on FEntryId.
        if (StringUtils.isBlank(entryPkIds[0])) {
            removeRelateTable(entityNum, tableName, att.getPkValue());
            return;
        }

        if (isFormList) {
            removeRelateTableByEntryId(entityNum, tableName, entryPkIds);
        } else {
            removeRelateTableByAttIdAndEntryId(entityNum, tableName, att.getPkValue(), entryPkIds[0]);
        }
    }

    /**
     * 删除子分录附件
     *
     * @param entityNum
     * @param tableName
     * @param att
     * @param detailIds
     * @param isFormList
     */
    private static void removeSubEntryAtt(String entityNum, String tableName, DynamicObject att, Object[] detailIds, boolean isFormList) {
        // Same three cases as removeHeadAtt, keyed on FDetailId.
        if (StringUtils.isBlank(detailIds[0])) {
            removeRelateTable(entityNum, tableName, att.getPkValue());
            return;
        }

        if (isFormList) {
            removeRelateTableByDetailIds(entityNum, tableName, detailIds);
        } else {
            removeRelateTableByAttIdAndDetailId(entityNum, tableName, att.getPkValue(), detailIds[0]);
        }
    }

    /**
     * 按单据主键批量删除关联表记录
     *
     * @param formId
     * @param tableName
     * @param billPkIds
     */
    private static void removeRelateTableByBillPkId(String formId, String tableName, Object[] billPkIds) {
        // The table name is placed into the statement text; each id is bound as a BIGINT parameter
        // of its own batch row.
        String sql = "DELETE FROM " + tableName + " WHERE FId = ?";
        doExecuteBatch(sql, formId, tableName, billPkIds, ":FId");
    }

    private static void removeRelateTableByEntryId(String formId, String tableName, Object[] entryPkIds) {
        String sql = "DELETE FROM " + tableName + " WHERE FEntryId = ?";
        doExecuteBatch(sql, formId, tableName, entryPkIds, ":FEntryId");
    }

    private static void removeRelateTableByDetailIds(String formId, String tableName, Object[] detailIds) {
        String sql = "DELETE FROM " + tableName + " WHERE FDetailId = ?";
        doExecuteBatch(sql, formId, tableName, detailIds, ":FDetailId");
    }

    /**
     * The route comes from the form entity's DB route key, so the statement runs on the database
     * that holds that form. Example: ids {11, 12} become two one-parameter rows sent in a single
     * batch.
     */
    private static void doExecuteBatch(String sql, String formId, String tableName,
                                       Object[] ids, String deleteField) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        DBRoute dbRoute = new DBRoute(type.getDBRouteKey());

        List<Object[]> list = new ArrayList<>(ids.length);
        for (Object id : ids) {
            SqlParameter[] params = new SqlParameter[1];
            params[0] = new SqlParameter(deleteField, Types.BIGINT, id);
            list.add(params);
        }
        log.info("deleteSql --- DELETE FROM " + tableName + " WHERE " + deleteField + " = " + list);
        DB.executeBatch(dbRoute, sql, list);
    }

    // 清除当前页面关联的所有临时附件
    public static void removeTempAttachments(String pageId) {
        // Deletes only the still-temporary records of the page; nothing here touches the
        // temp-cache files behind their URLs.
        QFilter[] filters = {new QFilter(BILL_PAGEID, "=", pageId), new QFilter(ATT_TEMPFILE, "=", ATT_TEMP_CHAR)};
        DeleteServiceHelper.delete(ATT_ENTITYID, filters);

    }

    /**
     * Maps the client status word to its stored code. A missing status throws on toString, and any
     * unknown word, "canceled" included, is stored as "D".
     */
    private static void setAttStatus(DynamicObject att, Map<String, Object> attachment) {
        if (ATT_SUCCESS.equals(attachment.get(ATT_STATUS).toString())) {
            att.set(ATT_STATUS, ATT_SUCCESS_STATUS);
        } else if (ATT_UPLOADING.equals(attachment.get(ATT_STATUS).toString())) {
            att.set(ATT_STATUS, ATT_UPLOADING_STATUS);
        } else if (ATT_ERROR.equals(attachment.get(ATT_STATUS).toString())) {
            att.set(ATT_STATUS, ATT_ERROR_STATUS);
        } else {
            att.set(ATT_STATUS, ATT_CANCEL_STATUS);
        }
    }

    /**
     * Reverse of setAttStatus; an unknown code reads as "canceled". Example: "B" gives "success",
     * and setAttStatus maps it back to "B".
     */
    private static String getAttStatus(String attDbStatus) {
        String attUiStatus;
        if (attDbStatus.equals(ATT_SUCCESS_STATUS)) {
            attUiStatus = ATT_SUCCESS;
        } else if (attDbStatus.equals(ATT_UPLOADING_STATUS)) {
            attUiStatus = ATT_UPLOADING;
        } else if (attDbStatus.equals(ATT_ERROR_STATUS)) {
            attUiStatus = ATT_ERROR;
        } else {
            attUiStatus = ATT_CANCEL;
        }
        return attUiStatus;
    }

    // 清除删除主实体时对应关联的附件信息
    private static void removeRelateTableByAttIdAndBillPkId(String formId, String tableName, Object attPkId, Object billPkId) {
        // Removes only the row joining this attachment to this bill.
        String sql = "DELETE FROM " + tableName + " WHERE FBasedataId = ? AND FId = ?";
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FBasedataId", Types.BIGINT, attPkId);
        params[1] = new SqlParameter(":FId", Types.BIGINT, billPkId);

        log.info("deleteSql --- DELETE FROM " + tableName + " WHERE FBasedataId = " + params[0] + " AND FId =" + params[1]);

        executeDeleteSql(formId, sql, params);
    }

    // 清除关联表
    private static void removeRelateTable(String formId, String tableName, Object pkId) {
        // Removes every row of the table that references the attachment, whatever bill or entry it
        // belongs to.
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FBasedataId", Types.BIGINT, pkId);
        String sql = "DELETE FROM " + tableName + " WHERE FBasedataId = ?";
        log.info("deleteSql --- DELETE FROM " + tableName + " WHERE FBasedataId = " + params[0]);
        executeDeleteSql(formId, sql, params);
    }

    // 清除删除分录时对应关联的附件信息
    private static void removeRelateTableByAttIdAndEntryId(String formId, String tableName, Object attPkId, Object entryPkId) {
        // Removes only the row joining this attachment to this entry.
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FBasedataId", Types.BIGINT, attPkId);
        params[1] = new SqlParameter(":FEntryId", Types.BIGINT, entryPkId);
        String sql = "DELETE FROM " + tableName + " WHERE FBasedataId = ? AND FEntryId = ?";

        log.info("deleteSql --- DELETE FROM " + tableName + " WHERE FBasedataId = " + params[0] + " AND FEntryId =" + params[1]);
        executeDeleteSql(formId, sql, params);
    }

    private static void removeRelateTableByAttIdAndDetailId(String formId, String tableName, Object attPkId, Object detailId) {
        // Removes only the row joining this attachment to this detail row.
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FBasedataId", Types.BIGINT, attPkId);
        params[1] = new SqlParameter(":FDetailId", Types.BIGINT, detailId);
        String sql = "DELETE FROM " + tableName + " WHERE FBasedataId = ? AND FDetailId = ?";

        log.info("deleteSql --- DELETE FROM " + tableName + " WHERE FBasedataId = " + params[0] + " AND FDetailId =" + params[1]);
        executeDeleteSql(formId, sql, params);
    }

    private static void executeDeleteSql(String formId, String sql, SqlParameter[] params) {
        // Routes the statement through the form entity's DB route key, as doExecuteBatch does.
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        DBRoute dbRoute = new DBRoute(type.getDBRouteKey());
        DB.execute(dbRoute, sql, params);
    }

    private static String replaceSpeSymbol(String str) {

        // Each of the four symbols is replaced everywhere in the name. Example: "x=1%.doc" becomes
        // "x_1_.doc". A null name throws.
        for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
            if (str.contains(SPECIAL_SYMBOLS[i])) {
                str = str.replace(SPECIAL_SYMBOLS[i], "_");
            }
        }
        return str;

    }

    /**
     * 判断当前单据是否包含附件类型字段
     *
     * @param formId
     * @return
     */
    public static boolean checkIfHasAttProp(String formId) {
        // Returns true at the first field of the form that is an AttachmentProp, and false when
        // none is.
        Map<String, IDataEntityProperty> propCollections = EntityMetadataCache.getDataEntityType(formId).getAllFields();

        for (Map.Entry<String, IDataEntityProperty> propEntry : propCollections.entrySet()) {
            if (propEntry.getValue() instanceof AttachmentProp) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断是否有临时附件过期
     *
     * @param pageId
     * @return
     */
    public static boolean checkIfTempAttTimeOut(String pageId) {
        // Returns true as soon as one successful temporary attachment of the page has a temp URL
        // that the cache no longer holds.
        QFilter[] filters = {new QFilter(ATT_TEMPFILE, "=", ATT_TEMP_CHAR), new QFilter(BILL_PAGEID, "=", pageId),
                new QFilter(ATT_STATUS, "=", ATT_SUCCESS_STATUS)};
        String selectFields = "id,url,tempfile";

        DynamicObject[] atts = BusinessDataServiceHelper.load(ATT_ENTITYID, selectFields, filters);

        for (int i = 0; i < atts.length; i++) {
            String tempUrl = (String) atts[i].get(ATT_URL);
            String tempFileFlag = atts[i].getString(ATT_TEMPFILE);
            // Both the URL marker and the tempfile flag must say temporary; a row that fails
            // either test is never counted as expired.
            if (tempUrl.contains(CONFIG_KEY) && ATT_TEMP_CHAR.equals(tempFileFlag)) {
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                if (!tempFileCache.exists(tempUrl)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same selection and expiry test as checkIfTempAttTimeOut, but collects every expired record,
     * with name, instead of stopping at the first.
     */
    public static List<DynamicObject> getTimeOutAttList(String pageId) {
        List<DynamicObject> timeOutAttList = new ArrayList<>(10);
        QFilter[] filters = {new QFilter(ATT_TEMPFILE, "=", ATT_TEMP_CHAR), new QFilter(BILL_PAGEID, "=", pageId),
                new QFilter(ATT_STATUS, "=", ATT_SUCCESS_STATUS)};
        String selectFields = "id,url,tempfile,name";

        DynamicObject[] atts = BusinessDataServiceHelper.load(ATT_ENTITYID, selectFields, filters);

        for (int i = 0; i < atts.length; i++) {
            String tempUrl = (String) atts[i].get(ATT_URL);
            String tempFileFlag = atts[i].getString(ATT_TEMPFILE);
            if (tempUrl.contains(CONFIG_KEY) && ATT_TEMP_CHAR.equals(tempFileFlag)) {
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                if (!tempFileCache.exists(tempUrl)) {
                    ILocaleString fileName = (ILocaleString) atts[i].get(ATT_NAME);
                    // When the name has no text for the current language, its first stored value
                    // is copied into a new LocaleString under the current language. Example: only
                    // an English value while the session is in Chinese gives that English text
                    // under the Chinese key. The loop ends after one value.
                    if (fileName != null && StringUtils.isBlank(fileName.getItem(Lang.get().toString()))) {
                        //若当前语言无语言项, 取第一个语言项
                        ILocaleString newString = new LocaleString();
                        for (String value : fileName.values()) {
                            newString.put(Lang.get().toString(), value);
                            atts[i].set(ATT_NAME, newString);
                            break;
                        }
                    }
                    timeOutAttList.add(atts[i]);
                }
            }
        }
        return timeOutAttList;
    }

    /**
     * 根据UID获取附件
     *
     * @param uid
     * @return
     */
    public static DynamicObject getAttCreatorByUID(String uid) {
        // Returns the whole cached record for the uid, or null when none matches; nothing is
        // limited to the creator.
        QFilter[] filters = {new QFilter(ATT_UID, "=", uid)};
        return BusinessDataServiceHelper.loadSingleFromCache(ATT_ENTITYID, filters);
    }


    /**
     * Returns a map keyed by the attachment id string. Each value holds enablePreView plus either
     * preViewUrl or errMsg. Ids with no record get no entry.
     */
    public static Map<String, Object> getBatchAttPreUrlByIds(long[] ids) {
        QFilter[] filters = {new QFilter(ATT_ID, "in", ids)};
        DynamicObject[] objs = BusinessDataServiceHelper.load(ATT_ENTITYID, "id,tempfile,type,url", filters);
        Map<String, Object> returnObjs = new HashMap<>();
        for (DynamicObject obj : objs) {
            Map<String, Object> map = new HashMap<>();
            String path = obj.getString(ATT_URL);
            // Pulls the stored path out of a download URL. Example: "...?path=%2Fa%2Fb.pdf&x=1"
            // gives "%2Fa%2Fb.pdf&x=1", decoded to "/a/b.pdf&x=1", then cut at "&" to "/a/b.pdf".
            // A URL without "path=" is used as it is.
            if (path.contains("path=")) {
                path = StringUtils.substringAfter(path, "path=");
                path = URLDecoder.decode(path);
                if (path.contains("&")) {
                    path = StringUtils.substringBefore(path, "&");
                }
            }
            String type = obj.getString(ATT_TYPE);
            String id = obj.getString(ATT_ID);
            int tempfile = obj.getInt(ATT_TEMPFILE);
            // Only official files get a preview URL; temporary ones always get the "not supported"
            // message.
            if (tempfile == ATT_OFFICIAL) {
                String url = null;
                try {
                    // The path is encoded again with UTF-8 before it is made into a full URL.
                    url = URLEncoder.encode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    map.put(ENABLE_PRE_VIEW, Boolean.FALSE);
                    map.put(ERR_MSG, String.format(ResManager.loadKDString("URL编码失败：%s。", "AttachmentFieldServiceHelper_0", BOS_SVC_METADATA, new Object[0]), e.getMessage()));
                    returnObjs.put(id, map);
                    continue;
                }
                // The full attachment URL is passed through the session encryption before the
                // preview switch is read.
                String attUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(url));
                boolean enablePreView = false;
                // The preview switch is the public "bos_filesecurityparam" setting
                // "attpreviewable", or the system property when that setting is empty.
                // parseBoolean counts only "true", in any case, as on.
                IParameterReaderService parameterReaderService = (IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class);
                Map<String, Object> securityParam = parameterReaderService.loadPublicParameterFromCache("bos_filesecurityparam");
                if (securityParam.size() == 0) { // 安全参数不存在时取system配置
                    enablePreView = Boolean.parseBoolean(System.getProperty("fileserver.attachment.preview"));
                } else {
                    enablePreView = Boolean.parseBoolean(String.valueOf(securityParam.get("attpreviewable")));
                }
                if (!enablePreView) {
                    map.put(ENABLE_PRE_VIEW, Boolean.FALSE);
                    map.put(ERR_MSG, ResManager.loadKDString("当前系统未开启预览功能", "AttachmentFieldServiceHelper_1", BOS_SERVICEHELPER, new Object[0]));
                } else if (ablePreView(type)) {
                    attUrl = attUrl.replace("download.do", "preview.do");
                    map.put(ENABLE_PRE_VIEW, Boolean.TRUE);
                    map.put("preViewUrl", attUrl);
                } else {
                    map.put(ENABLE_PRE_VIEW, Boolean.FALSE);
                    map.put(ERR_MSG, ResManager.loadKDString("该文件类型不支持预览", "AttachmentFieldServiceHelper_2", BOS_SERVICEHELPER, new Object[0]));
                }
            } else {
                map.put(ENABLE_PRE_VIEW, Boolean.FALSE);
                map.put(ERR_MSG, ResManager.loadKDString("临时文件不支持预览", "AttachmentFieldServiceHelper_3", BOS_SERVICEHELPER, new Object[0]));
            }
            returnObjs.put(id, map);
        }
        return returnObjs;
    }

    /**
     * 保存附件备注
     *
     * @param uid
     * @param description
     */
    public static void saveMark(String uid, LocaleString description) {
        saveMark(uid, description, null);
    }

    public static void saveMark(String uid, LocaleString description, String attPkId) {
        // A non-blank attPkId selects by id; otherwise the uid is used.
        QFilter[] filters = getQFilters(uid, attPkId);
        DynamicObject att = BusinessDataServiceHelper.loadSingle(ATT_ENTITYID, filters);
        att.set(ATT_DESCRIPTION, description);
        SaveServiceHelper.update(att);
    }

    /**
     * 保存附件dragseq字段
     *
     * @param dragSeq
     * @param attPkId
     */
    public static void saveDragSeq(Integer dragSeq, String attPkId) {
        // Without an id nothing is saved; a uid cannot be used here.
        if (StringUtils.isEmpty(attPkId)) {
            return;
        }
        QFilter[] filters = getQFilters(null, attPkId);
        DynamicObject att = BusinessDataServiceHelper.loadSingle(ATT_ENTITYID, filters);
        att.set(DRAGSEQ, dragSeq);
        SaveServiceHelper.update(att);
    }

    /**
     * A non-blank attPkId must parse as a long, or NumberFormatException is thrown; the uid is
     * then ignored. A blank attPkId filters by uid.
     */
    private static QFilter[] getQFilters(String uid, String attPkId) {
        QFilter[] filters;
        if (StringUtils.isBlank(attPkId)) {
            filters = new QFilter[]{new QFilter(ATT_UID, "=", uid)};
        } else {
            Long pkId = Long.parseLong(attPkId);
            filters = new QFilter[]{new QFilter(ATT_ID, "=", pkId)};
        }
        return filters;
    }

    /**
     * 修改附件名称
     */
    public static void rename(String uid, String name) {
        rename(uid, name, null);
    }

    public static void rename(String uid, String name, String attPkId) {
        QFilter[] filters = getQFilters(uid, attPkId);
        // Loads the record through the cache, replaces the name with a LocaleString built from the
        // text, and writes it back with update.
        DynamicObject att = BusinessDataServiceHelper.loadSingleFromCache(ATT_ENTITYID, filters);
        att.set(ATT_NAME, new LocaleString(name));
        SaveServiceHelper.update(att);
    }

    /**
     * True only when FileUtil recognises the extension and the preview switch is on. The switch
     * comes from the same parameter-or-system-property rule used in getBatchAttPreUrlByIds.
     */
    public static boolean ablePreView(String type) {
        boolean enablePreView;
        IParameterReaderService parameterReaderService = (IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> securityParam = parameterReaderService.loadPublicParameterFromCache("bos_filesecurityparam");
        if (securityParam.size() == 0) { // 安全参数不存在时取system配置
            enablePreView = Boolean.parseBoolean(System.getProperty("fileserver.attachment.preview"));
        } else {
            enablePreView = Boolean.parseBoolean(String.valueOf(securityParam.get("attpreviewable")));
        }
        return FileUtil.isExtExist(type) && enablePreView;
    }

    /**
     * 根据附件pkId获取附件信息
     *
     * @param pkId
     * @return
     */
    public static AttachmentDto getAttachmentInfoByAttPk(Object pkId) {
        // 查询附件
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, ATT_ENTITYID);
        // An unknown pk gives an empty DTO instead of null.
        if (dynamicObject == null) {
            return new AttachmentDto();
        }
        // 附件信息
        String pageid = dynamicObject.getString(BILL_PAGEID);

        String billPkId = "";
        String entityNum = "";
        // The bill pk is always the last "_" part, and the entity number is read only when there
        // are exactly three parts. Example: "p_sal_123" gives entity "sal" and bill "123";
        // "a_b_c_9" gives entity "" and bill "9". A pageid without "_" leaves both empty.
        if (pageid != null && pageid.contains("_")) {
            String[] pageIdParts = pageid.split("_");
            // 正常应该满足3个下标
            if (pageIdParts.length == 3) {
                entityNum = pageIdParts[1];
            }
            billPkId = pageIdParts[pageIdParts.length - 1];
        }
        AttachmentDto attachmentDto = new AttachmentDto();
        // 赋值
        attachmentDto.setAttPk(pkId);
        attachmentDto.setEntityNum(entityNum);
        attachmentDto.setBillPkId(billPkId);
        attachmentDto.setAttachmentType(AttachmentType.attachmentfield);

        attachmentDto.setCreateTime(dynamicObject.getDate(ATT_CREATETIME));
        attachmentDto.setFilename(dynamicObject.getString(ATT_NAME));
        // The size is read as an int.
        attachmentDto.setSize(dynamicObject.getInt(ATT_SIZE));
        // creator_id is the raw creator key; a missing value becomes "".
        Object userId = dynamicObject.get("creator_id");
        attachmentDto.setCreateUserId(userId == null ? "" : userId.toString());
        attachmentDto.setResourcePath(dynamicObject.getString(ATT_URL));

        return attachmentDto;
    }

    /**
     * 系统内附件引用数据查询
     *
     * @param pkId
     * @return
     */
    public static List<Map> getAttachmentRefList(Object pkId) {
        // For each reference to the attachment, returns the reference's table and column data plus
        // attKey, billPkId, entryPkId and attPkId, which are worked out from the referring
        // entity's metadata and its tables.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ATT_ENTITYID);
        // 查询
        List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs((BasedataEntityType) entityType, pkId);
        // 封装返回结果
        List<Map> refMapList = new ArrayList<>(allRefs.size());
        for (BaseDataRefenceKey ref : allRefs) {
            Map<String, Object> refMap = new HashMap<>(5);
            // 默认属性
            refMap.put("refEntityKey", ref.getRefEntityKey());
            refMap.put("basePKValue", ref.getBasePKValue());
            refMap.put("refCol", ref.getRefCol());
            refMap.put("baseTableName", ref.getBaseTableName());
            refMap.put("refTable", ref.getRefTable());
            // 查元数据获取
            Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(ref.getRefEntityKey()).getAllFields();
            String entityNum = ref.getRefEntityKey();
            Object attPkId = pkId;
            String attKey = "";
            // These stay at "" and 0 when no attachment field of the entity matches the reference
            // table.
            Long billPkId = 0L;
            Long entryPkId = 0L;
            // 根据附件字段
            String attTableName = ref.getRefTable();
            String entryTableName = "";

            // Looks for the attachment field whose alias equals the reference table. If several
            // fields match, the last one visited wins.
            for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                IDataEntityProperty entityProperty = entry.getValue();
                if (entityProperty instanceof AttachmentProp) {
                    // 选中引用关系指向的附件字段
                    String alias = entityProperty.getAlias();
                    if (alias != null && alias.equals(ref.getRefTable())) {
                        attKey = entityProperty.getName();
                        IDataEntityType attParentType = entityProperty.getParent();

                        // For an entry-level field, the entry id is found from the attachment
                        // table first, then the bill id from the entry table. For a header field,
                        // the bill id comes straight from the attachment table. Either query can
                        // return null when no row is found.
                        if (attParentType instanceof EntryType) {
                            entryTableName = attParentType.getAlias();
                            entryPkId = queryIdByAttPkId(entityNum, attTableName, attPkId, Boolean.TRUE);
                            billPkId = queryBillPkIdByEntryPkId(entityNum, entryTableName, entryPkId);
                        } else {
                            billPkId = queryIdByAttPkId(entityNum, attTableName, attPkId, Boolean.FALSE);
                        }
                    }
                }
            }
            refMap.put("attKey", attKey);
            refMap.put("billPkId", billPkId);
            refMap.put("entryPkId", entryPkId);
            refMap.put("attPkId", attPkId);
            refMapList.add(refMap);
        }
        return refMapList;
    }

    /**
     * Reads FENTRYID or FID from the first row whose FBasedataId equals the attachment pk, and
     * returns null when there is no such row. The route comes from the entity given by entityNum.
     */
    private static Long queryIdByAttPkId(String entityNum, String attTableName, Object attPkId, Boolean entryField) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNum);
        DBRoute dbRoute = new DBRoute(type.getDBRouteKey());
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FBasedataId", Types.BIGINT, attPkId);
        String selectField = entryField ? "FENTRYID" : "FID";
        String sql = "SELECT " + selectField + " FROM " + attTableName + " WHERE FBasedataId = ?";
        return DB.query(dbRoute, sql, params, rs -> {
            if (rs.next()) {
                return rs.getLong(selectField);
            }
            return null;
        });
    }

    /**
     * Returns the FID of the first entry-table row with the given entry id, or null when none
     * exists; a null entry id is bound as it is.
     */
    private static Long queryBillPkIdByEntryPkId(String entityNum, String entryTableName, Object entryPkId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNum);
        DBRoute dbRoute = new DBRoute(type.getDBRouteKey());
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FENTRYId", Types.BIGINT, entryPkId);
        String sql = "SELECT FID FROM " + entryTableName + " WHERE FENTRYId = ?";
        return DB.query(dbRoute, sql, params, rs -> {
            if (rs.next()) {
                return rs.getLong("FID");
            }
            return null;
        });
    }
}
