/*
 * Keeps rows of the bos_attachment entity, one per file in a bill's attachment panel, and binds
 * files already on the attachment file service to panels or attachment fields. A temporary upload,
 * known by its temp-file-cache download URL, is copied to the file service before its row takes
 * the stored path; doSaveTempAttachments then saves in a new transaction and notifies the
 * attachment manager service per panel key. Reads turn rows into maps with encoded, optionally
 * encrypted URLs and parameter-gated preview links. Deletion clears temp cache entries first, then
 * on a shared pool deletes rows and any file no longer referenced.
 */
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.attachment.manage.AttachmentManageUtils;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempTransResult;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.util.PermissionParam;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Static-only helper: every member is static, so the distributed cache, the thread pool and the
 * logger are shared by all callers. Rows are told apart by form id (FBillType), bill pk as text
 * (FInterID) or temp page id (FTEMPPAGEID), panel key and uid (FNUMBER).
 */
@SdkPublic
@KSObject
public class AttachmentServiceHelper {

    /**
     * Entity number that every panel query, save and delete in this class targets.
     */
    private static final String AttachmentPanelEntityNumber = "bos_attachment";
    private static final String CREATE_DATE = "createdate";
    private static final String CREATOR = "creator";
    private static final String CREATOR_ID = "createUserId";
    /**
     * Column keys of the panel entity as read and written below: FNUMBER holds the attachment uid,
     * FInterID the bill pk as text, FBillType the form or entity number, FFileId the stored path
     * or temp URL.
     */
    private static final String FNUMBER = "FNUMBER";
    private static final String F_INTER_ID = "FInterID";
    private static final String F_BILL_TYPE = "FBillType";
    private static final String F_MODIFY_TIME = "FModifyTime";
    private static final String FALIAS_FILE_NAME = "FaliasFileName";
    private static final String FATTACHMENT_PANEL = "fattachmentpanel";
    private static final String F_EXT_NAME = "FExtName";
    private static final String F_FILE_ID = "FFileId";
    /**
     * Field list passed to QueryServiceHelper.query when only row id, bill pk and file path are
     * needed, as in removeAttachByQFilter and the reference checks.
     */
    private static final String F_ID_FILEID = "ID,FInterId,FFileId";
    private static final String FDESCRIPTION = "fdescription";
    private static final String F_ATTACHMENT_NAME = "FAttachmentName";
    private static final String LAST_MODIFIED = "lastModified";
    private static final String FATTACHMENTSIZE = "FATTACHMENTSIZE";
    /**
     * Substring that marks a URL as a temp-file-cache download link; isTempAttachment, both row
     * builders, removeAttachByQFilter and genCustomAttachUrl branch on it.
     */
    private static final String CONFIG_KEY = "tempfile/download.do?configKey";
    private static final String FCREATEMEN = "FCREATEMEN";
    private static final String SUCCESS = "success";
    private static final String FEXTNAME = "FEXTNAME";
    private static final String DESCRIPTION = "description";
    private static final String FCREATETIME = "fcreatetime";
    private static final String LOCAL_ID = "localId";
    private static final String SORT = "sort";
    /**
     * Default row order for reads; DRAGSEQ ASC replaces it when the caller or the panel metadata
     * asks for drag ordering.
     */
    private static final String FNUMBER_ASC = "FNUMBER ASC";

    private static final String FDRAGSEQ_ASC = "DRAGSEQ ASC";
    private static final String UTF_8 = "UTF-8";
    private static final String STATUS = "status";
    private static final String BILL_PK_ID = "billPkId";
    private static final String FORM_NUMBER = "formNumber";
    private static final String FILESOURCE = "filesource";
    /**
     * Key prefix joined with a temp file id in genTempCustomAttachUrl, e.g. id "abc" gives the key
     * "is_Lose_Efficacy" followed by "abc".
     */
    private static final String IS_LOSE_EFFICACY = "is_Lose_Efficacy";
    private static final String BOS_SVC_METADATA = "bos-svc-metadata";
    private static final String DRAGSEQ = "dragseq";
    /**
     * Number of the public parameter set that isEnablePreView reads for the preview switch.
     */
    private static final String BOS_FILE_SECURITY = "bos_filesecurityparam";

    // 预览服务类型
    private static final String PREVIEW_ONLYOFFICE = "3";
    /**
     * Preview-type codes compared with ParamUtil.getPreviewType() in checkCanPreviewByPreviewType;
     * PREVIEW_PUBLIC_V3 is never read from configuration but substituted when the type equals
     * PREVIEW_PUBLIC and ParamUtil.isWpsV3() is true.
     */
    private static final String PREVIEW_PUBLIC = "21";
    private static final String PREVIEW_PUBLIC_V3 = "211";
    private static final String PREVIEW_PRIVATE = "22";
    private static final String PREVIEW_YOZO = "4";
    private static final String PREVIEW_KKFILE = "01";

    /**
     * Distributed cache shared by all callers; in the shown code only genTempCustomAttachUrl
     * writes to it, each time with a timeout argument of 7200.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().
            getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    public static final String PLUS = "+";
    public static final String DIV = "/";
    public static final String QUES = "?";
    public static final String PER = "%";
    public static final String WELL = "#";
    public static final String AND = "&";
    public static final String EQUAL = "=";

    /**
     * Characters replaceSpeSymbol turns into "_" in a stored file name, e.g. "a+b=c%.txt" becomes
     * "a_b_c_.txt".
     */
    public static final String[] SPECIAL_SYMBOLS = {PER, EQUAL, PLUS};

    /**
     * Characters replaceSpeChar strips from the bill-pk segment of a stored path, e.g. "12/3#4"
     * becomes "1234".
     */
    public static final String[] SPECIAL_CHARACTERS = {PLUS, DIV, QUES, PER, WELL, AND, EQUAL};
    private static Log log = LogFactory.getLog(AttachmentServiceHelper.class);
    /**
     * Five-thread pool shared by all callers; removeAttachByQFilter queues its row and file
     * deletions here, so they run after the caller has returned.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("AttachmentServiceHelper", 5);

    /**
     * Merges new attachment maps into the JSON cache map under attachKey and returns the new JSON.
     * An empty cache string starts a fresh map; a key already present gets the new maps appended,
     * e.g. {"p1":[a]} plus [b] gives {"p1":[a,b]}. Every map in the merged list is stamped again,
     * older entries included, so an entry without uploadTime gets the current time and current
     * user.
     */
    public static String getCacheJsonString(String attachKey, List<Map<String, Object>> attachments, String cacheJsonString) {
        Map<String, Object> attachmentInfo = null;
        if (StringUtils.isEmpty(cacheJsonString)) attachmentInfo = new HashMap<>();
        else attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
        if (attachmentInfo.get(attachKey) == null) attachmentInfo.put(attachKey, attachments);
        else {
            List<Map<String, Object>> oldAttachments = (List<Map<String, Object>>) attachmentInfo.get(attachKey);
            oldAttachments.addAll(attachments);
            attachmentInfo.put(attachKey, oldAttachments);
        }
        // The stamping must happen before toJsonString, so that createdate, creator and
        // endProgress are part of the returned string. The caller's maps are in that list, so
        // they are stamped with it.
        setAttCreatedateAndCreators((List<Map<String, Object>>) attachmentInfo.get(attachKey));
        return SerializationUtils.toJsonString(attachmentInfo);
    }

    private static void setAttCreatedateAndCreators(List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            setAttCreatedateAndCreator(attachment);
        }
    }

    /**
     * Stamps one attachment map in place with createdate, creator and endProgress. uploadTime,
     * when present, must unbox to a long (a Long), because the cast from Object fails for an
     * Integer; otherwise the creation time is the current epoch milliseconds.
     */
    private static void setAttCreatedateAndCreator(Map<String, Object> attachment) {
        long createTime = new Date().getTime();
        if (attachment.containsKey("uploadTime")) createTime = (long) attachment.get("uploadTime");
        attachment.put(CREATE_DATE, createTime);
        // The user is looked up by the request's user name; when no user object is found the
        // creator falls back to a LocaleString of that raw user name.
        DynamicObject currentUser = UserServiceHelper
                .getCurrentUser(RequestContext.get().getUserName());
        attachment.put(CREATOR, currentUser == null ? new LocaleString(RequestContext.get().getUserName())
                : currentUser.getLocaleString("name"));
        // endProgress is always set to Boolean.TRUE, so every stamped map reads as fully uploaded.
        attachment.put("endProgress", Boolean.TRUE);
    }

    /**
     * An attachment counts as temporary when its url contains the temp download marker or
     * tempBotpAttachment is Boolean.TRUE. A missing url is read as "" and fails the first test; a
     * url that is not a String throws ClassCastException; the text "true" in tempBotpAttachment
     * does not count.
     */
    public static boolean isTempAttachment(Map<String, Object> attachInfo) {
        return ((String) attachInfo.getOrDefault("url", "")).contains(CONFIG_KEY)
                || Boolean.TRUE.equals(attachInfo.get("tempBotpAttachment"));
    }

    /**
     * Same as the billNo overload with billNo null, so each notified attachment takes its own
     * "billno" entry.
     */
    @KSMethod
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId,
                                                              Map<String, Object> attachmentMap) {
        return doSaveTempAttachments(null, formId, pkId, appId, attachmentMap);
    }

    /**
     * Entry point for scripts and callers that know the bill number; billNo overrides the
     * per-attachment "billno" in the notification sent after saving.
     */
    @KSMethod
    public static DynamicObjectCollection saveTempAttachments(String billNo, String formId, Object pkId, String appId,
                                                              Map<String, Object> attachmentMap) {
        return doSaveTempAttachments(billNo, formId, pkId, appId, attachmentMap);
    }

    /**
     * Saves the panel rows for one bill from attachmentMap (panel key to list of attachment maps).
     * Temp attachments are matched to existing rows by uid and updated, the rest become new rows
     * whose files are copied from the temp cache; all rows are saved together, then
     * afterDoOperation is called per panel key for new rows and for the non-temp attachments the
     * caller passed. Attachment maps are changed in place (id, extName, size, url).
     */
    private static DynamicObjectCollection doSaveTempAttachments(String billNo, String formId, Object pkId, String appId,
                                                                 Map<String, Object> attachmentMap) {
        log.info("kd.bos.servicehelper.AttachmentServiceHelper.saveTempAttachments - attachmentMap = " + SerializationUtils.toJsonString(attachmentMap));

        // The bill pk is stored and compared as text; a null pkId becomes the text "null" here,
        // unlike loadBillAttachments, which keeps null.
        pkId = pkId instanceof String ? pkId : "" + pkId;

        ORM orm = ORM.create();
        DynamicObjectType entityType = (DynamicObjectType) orm.getDataEntityType(AttachmentPanelEntityNumber);

        // uidAttachs: temp attachments by uid; attachKeys: uid to panel key;
        // triggerDoOperationAttachs: panel key to attachments to report after saving. The two uid
        // maps are consumed as rows are updated or created.
        Map<Object, Map<String, Object>> uidAttachs = new HashMap<>();
        Map<Object, String> attachKeys = new HashMap<>();
        Map<String, List<Map<String, Object>>> triggerDoOperationAttachs = new HashMap<>();

        groupBillAttachments(attachmentMap, uidAttachs, attachKeys, triggerDoOperationAttachs);

        // Only rows of this form and bill whose FNUMBER is one of the temp uids are loaded; any
        // uid left unmatched afterwards gets a new row.
        DynamicObjectCollection dynColl = loadBillAttachments(orm, formId, pkId, uidAttachs.keySet());
        long compressPicSize = getCompressPicSize();
        Date today = new Date();

        // updateExistTempAttachments removes each matched uid from uidAttachs, so
        // createNewAttachments below only sees uids with no row yet.
        if (dynColl == null)
            dynColl = new DynamicObjectCollection(entityType, null);
        else if (!dynColl.isEmpty())
            updateExistTempAttachments(dynColl, uidAttachs, attachKeys, compressPicSize, appId, formId, pkId);

        // New rows are appended to the same dynColl, so one save call writes both updated and new
        // rows.
        if (!uidAttachs.isEmpty())
            createNewAttachments(orm, dynColl, entityType, uidAttachs, attachKeys, triggerDoOperationAttachs,
                    compressPicSize, appId, formId, pkId, today);

        // 在新事务中保存附件数据
        try (TXHandle txHandle = TX.requiresNew()) {
            // Because the transaction is requiresNew, the rows commit on their own, independent of
            // any transaction the caller holds, before the notification below runs.
            SaveServiceHelper.save(dynColl.toArray(new DynamicObject[0]));
        }

        // Updated existing rows are not reported here, since they left uidAttachs before
        // createNewAttachments added its rows to the notification lists.
        if (!triggerDoOperationAttachs.isEmpty()) triggerAfterDoOperation(triggerDoOperationAttachs, appId, formId, pkId, today, billNo);

        return dynColl;
    }

    /**
     * Builds one AttachmentInfo per attachment map and calls afterDoOperation with Save once per
     * panel key. Each map must carry a non-null "size" and a non-null "url"; "id", when present,
     * must be a Long. extName is taken as found, which for caller-supplied non-temp maps may be
     * absent.
     */
    private static void triggerAfterDoOperation(Map<String, List<Map<String, Object>>> triggerDoOperationAttachs, String appId, String formId, Object pkId, Date today, String billNo) {
        IAttachmentManagerService managerService = ServiceFactory.getService(IAttachmentManagerService.class);
        List<AttachmentInfo> infos = new ArrayList<>(10);
        for (Map.Entry<String, List<Map<String, Object>>> entry : triggerDoOperationAttachs.entrySet()) {
            List<Map<String, Object>> attachs = entry.getValue();
            if (attachs != null && !attachs.isEmpty()) {
                String attachKey = entry.getKey();
                for (Map<String, Object> attach : attachs) {
                    Long id = (Long) attach.get("id");
                    String name = (String) attach.get("name");
                    String extName = (String) attach.get("extName");
                    // size may be any object whose text parses as a long, e.g. the String "2048"
                    // or the Long 2048.
                    Long size = Long.parseLong(attach.get("size").toString());
                    String url = (String) attach.get("url");
                    AttachmentInfo attachmentInfo = new AttachmentInfo();
                    attachmentInfo.setAttSourceType(AttachmentType.attachmentpanel);
                    attachmentInfo.setAttKey(attachKey);
                    attachmentInfo.setEntityNum((String) attach.get("entityNum"));
                    attachmentInfo.setBillPkId(pkId.toString());
                    attachmentInfo.setAttPkId(id);
                    attachmentInfo.setExt(extName);
                    attachmentInfo.setFileName(name);
                    attachmentInfo.setFileSize(size);
                    attachmentInfo.setDownloadUrl(url);
                    // Preview link is the download link with "download.do" replaced, e.g.
                    // ".../download.do?path=x" becomes ".../preview.do?path=x".
                    attachmentInfo.setPreviewUrl(url.replace("download.do", "preview.do"));
                    attachmentInfo.setMark((String) attach.get(DESCRIPTION));
                    if (attach.containsKey("uploadTime")) {
                        attachmentInfo.setCreateTime(new Date((Long)attach.get("uploadTime")));
                    } else {
                        attachmentInfo.setCreateTime(today);
                    }
                    attachmentInfo.setCreateUserId(RequestContext.get().getUserId());
                    attachmentInfo.setModifyTime(today);
                    attachmentInfo.setClient((String) attach.get("client"));
                    // A blank billNo argument means the caller gave none, so the map's own
                    // "billno" is used.
                    if (StringUtils.isBlank(billNo)) {
                        attachmentInfo.setBillno((String) attach.get("billno"));
                    } else {
                        attachmentInfo.setBillno(billNo);
                    }
                    infos.add(attachmentInfo);
                }
                // The list is reused across panel keys and cleared after each call, so every call
                // carries only that key's attachments.
                managerService.afterDoOperation(infos, AttachmentOpType.Save);
                infos.clear();
            }
        }
    }

    /**
     * Creates a panel row for each temp attachment still in uidAttachs. Ids are generated in one
     * batch and handed out in iteration order; each map receives its id, extName, final size and
     * stored url so the notification step can read them. The panel key is taken out of attachKeys
     * as it is used.
     */
    private static void createNewAttachments(ORM orm, DynamicObjectCollection dynColl, DynamicObjectType entityType,
                                             Map<Object, Map<String, Object>> uidAttachs, Map<Object, String> attachKeys,
                                             Map<String, List<Map<String, Object>>> triggerDoOperationAttachs, long compressPicSize,
                                             String appId, String formId, Object pkId, Date today) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        // One id per remaining uid; i walks this array in step with the map's iteration.
        long[] ids = orm.genLongIds(entityType, uidAttachs.size());
        int i = 0;
        for (Entry<Object, Map<String, Object>> entry : uidAttachs.entrySet()) {
            // remove consumes the panel key so no uid is processed twice.
            String attachKey = attachKeys.remove(entry.getKey());
            Map<String, Object> attach = entry.getValue();
            DynamicObject dynamicObject = new DynamicObject(entityType);
            dynamicObject.set("id", ids[i]);
            // The generated id is also written to the map, where triggerAfterDoOperation reads it
            // as the attachment pk.
            attach.put("id", ids[i]);

            dynamicObject.set(FNUMBER, attach.get("uid"));
            dynamicObject.set(F_BILL_TYPE, formId);
            dynamicObject.set(F_INTER_ID, pkId);

            // lastModified may be a Date or epoch milliseconds as a Long; any other type, such as
            // a String, falls back to today.
            Object lastModified = attach.get(LAST_MODIFIED);
            if (lastModified instanceof Date) {
                dynamicObject.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dynamicObject.set(F_MODIFY_TIME, new Date((Long) lastModified));
            } else {
                dynamicObject.set(F_MODIFY_TIME, today);
            }

            // uploadTime, when present, must be a Long of epoch milliseconds and becomes the
            // create time.
            if (attach.containsKey("uploadTime")) {
                dynamicObject.set(FCREATETIME, new Date((Long)attach.get("uploadTime")));
            } else {
                dynamicObject.set(FCREATETIME, today);
            }

            String name = (String) attach.get("name");
            dynamicObject.set(FALIAS_FILE_NAME, name);
            dynamicObject.set(F_ATTACHMENT_NAME, name);
            // The extension is everything after the last '.', e.g. "a.tar.gz" gives "gz"; a name
            // with no dot yields the whole name, e.g. "readme" gives "readme"; a null name gives
            // "".
            String extName = name != null ? name.substring(name.lastIndexOf('.') + 1) : "";
            dynamicObject.set(F_EXT_NAME, extName);
            attach.put("extName", extName);
            // A blank createUserId in the map means the current request's user is recorded as
            // creator.
            dynamicObject.set(FCREATEMEN, StringUtils.isBlank(attach.get(CREATOR_ID)) ? RequestContext.get().getUserId() : attach.get(CREATOR_ID));
            dynamicObject.set(FATTACHMENT_PANEL, attachKey);
            dynamicObject.set(FDESCRIPTION, attach.get(DESCRIPTION));
            dynamicObject.set(FILESOURCE, attach.get(FILESOURCE));
            Object sortObj = attach.get(SORT);
            if (sortObj != null) {
                dynamicObject.set(SORT, sortObj);
            }
            Object dragSeq = attach.get(DRAGSEQ);
            if (dragSeq != null) {
                dynamicObject.set(DRAGSEQ, dragSeq);
            }
            String tempUrl = (String) attach.get("url");
            String url = "";
            // Only temp-cache URLs are copied into the attachment file service; any other URL is
            // stored as given.
            if (StringUtils.isNotBlank(tempUrl) && tempUrl.contains(CONFIG_KEY)) {
                url = saveTempToFileService(tempUrl, appId, formId, pkId, name);
            } else {
                url = tempUrl;
            }
            long size = Long.parseLong(attach.get("size").toString());
            // compressPicSize is in KB: with 500, an image reported at 600000 bytes exceeds
            // 512000, so its size is re-read from the file service for the stored file instead of
            // trusting the client value; 0 turns this off.
            if (IMAGE_TYPE.contains(extName.toLowerCase()) && compressPicSize != 0 && size > compressPicSize * 1024) {
                size = fileService.getFileSize(url);
            }
            dynamicObject.set(FATTACHMENTSIZE, size);
            attach.put("size", size);
            // Collapses doubled leading slashes one character at a time, e.g. "///a/b" becomes
            // "/a/b"; url must be non-null here.
            while (url.startsWith("//"))
                url = url.substring(1);
            dynamicObject.set(F_FILE_ID, url);
            attach.put("url", url);
            dynamicObject.set(LOCAL_ID, attach.get(LOCAL_ID));
            dynColl.add(dynamicObject);

            // The new attachment joins its panel key's list so triggerAfterDoOperation reports it
            // along with the caller's non-temp attachments.
            List<Map<String, Object>> attachs = triggerDoOperationAttachs.get(attachKey);
            if (attachs == null) {
                attachs = new ArrayList<>();
                triggerDoOperationAttachs.put(attachKey, attachs);
            }
            attachs.add(attach);
            i++;
        }
    }

    /**
     * Refreshes rows that already exist for the given temp uids: modify time, names, extension,
     * size, panel key, description, sort and file path. Unlike createNewAttachments it writes
     * nothing back into the map and leaves creator, file source, drag sequence and localId as they
     * were.
     */
    private static void updateExistTempAttachments(DynamicObjectCollection dynColl,
                                                   Map<Object, Map<String, Object>> uidAttachs,
                                                   Map<Object, String> attachKeys,
                                                   long compressPicSize, String appId, String formId, Object pkId) {
        for (DynamicObject dyn : dynColl) {
            // Both maps lose this uid, so the row is not created again afterwards.
            String attachKey = attachKeys.remove(dyn.get(FNUMBER));
            Map<String, Object> attach = uidAttachs.remove(dyn.get(FNUMBER));
            Object lastModified = attach.get(LAST_MODIFIED);
            if (lastModified != null) {
                // A lastModified whose text contains ':' is parsed by DateUtils.parseDate; any
                // other value must unbox to a long, e.g. 1700000000000L.
                if (lastModified.toString().contains(":")) {
                    dyn.set(F_MODIFY_TIME, DateUtils.parseDate(lastModified));
                } else {
                    dyn.set(F_MODIFY_TIME, new Date((long) lastModified));
                }
            } else {
                dyn.set(F_MODIFY_TIME, new Date());
            }
            String name = (String) attach.get("name");
            dyn.set(FALIAS_FILE_NAME, name);
            dyn.set(F_ATTACHMENT_NAME, name);
            String extName = name != null ? name.substring(name.lastIndexOf('.') + 1) : "";
            dyn.set(F_EXT_NAME, extName);

            // As for a new row, an oversized image has its size re-read from the file service once
            // it is stored, below.
            boolean oversized = IMAGE_TYPE.contains(extName.toLowerCase())
                    && compressPicSize != 0 && Long.parseLong(attach.get("size").toString()) > compressPicSize * 1024;
            // The reported size is stored first; for an oversized image it is overwritten once the
            // file has been stored.
            dyn.set(FATTACHMENTSIZE, attach.get("size"));

            dyn.set(FATTACHMENT_PANEL, attachKey);
            dyn.set(FDESCRIPTION, attach.get(DESCRIPTION));
            Object sortObj = attach.get(SORT);
            if (sortObj != null) {
                dyn.set(SORT, sortObj);
            }
            String tempUrl = (String) attach.get("url");
            String url = "";
            if (StringUtils.isNotBlank(tempUrl) && tempUrl.contains(CONFIG_KEY)) {
                url = saveTempToFileService(tempUrl, appId, formId, pkId, name);
            } else {
                url = tempUrl;
            }
            dyn.set(F_FILE_ID, url);
            // The re-read needs the final stored path, so it happens only after the temp file has
            // been copied.
            if (oversized) {
                dyn.set(FATTACHMENTSIZE, FileServiceFactory.getAttachmentFileService().getFileSize(url));
            }
        }
    }

    /**
     * Splits attachmentMap by kind. Every value must be a list of maps. Temp attachments are keyed
     * by uid with their panel key, and a later map with the same uid replaces the earlier one;
     * non-temp ones are grouped by panel key when triggerDoOperationAttachs is given and are
     * otherwise dropped.
     */
    private static void groupBillAttachments(Map<String, Object> attachmentMap,
                                             Map<Object, Map<String, Object>> uidAttachs,
                                             Map<Object, String> attachKeys,
                                             Map<String, List<Map<String, Object>>> triggerDoOperationAttachs) {
        for (Entry<String, Object> info : attachmentMap.entrySet()) {
            List<Map<String, Object>> attachments = (List<Map<String, Object>>) info.getValue();
            for (Map<String, Object> attach : attachments) {
                if (isTempAttachment(attach)) {
                    Object uid = attach.get("uid");
                    uidAttachs.put(uid, attach);
                    attachKeys.put(uid, info.getKey());
                } else if (triggerDoOperationAttachs != null) {
                    List<Map<String, Object>> attachs = triggerDoOperationAttachs.get(info.getKey());
                    if (attachs == null) {
                        attachs = new ArrayList<>();
                        triggerDoOperationAttachs.put(info.getKey(), attachs);
                    }
                    attachs.add(attach);
                }
            }
        }
    }

    /**
     * Loads rows of the form for one bill whose FNUMBER is among uids; a non-string pk is turned
     * into text first and a null pk is passed as null.
     */
    private static DynamicObjectCollection loadBillAttachments(ORM orm, String formId, Object pkId, Set<Object> uids) {
        if (pkId != null)
            pkId = pkId instanceof String ? pkId : "" + pkId;

        QFilter[] filters = {
                new QFilter(FNUMBER, "in", uids),
                new QFilter(F_INTER_ID, "=", pkId),
                new QFilter(F_BILL_TYPE, "=", formId)
        };
        return orm.getByFilter(AttachmentPanelEntityNumber, filters);
    }

    /**
     * Adds the fixed version suffix, e.g. "/a/b.txt" becomes "/a/b.txt?v=1".
     */
    public static String getAttUrlWithVersion(String url) {
        return url + "?v=1";
    }

    /**
     * Removes every "?v=1" in the string, the inverse of getAttUrlWithVersion, e.g. "/a/b.txt?v=1"
     * becomes "/a/b.txt".
     */
    public static String removeUrlVersion(String versionUrl) {
        return versionUrl.replace("?v=1","");
    }

    /**
     * Keeps the temp file and creates a new file when the target exists.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
                                               String fileName) {
        return saveTempToFileService(tempUrl, appId, formId, pkId, fileName, false);
    }

    /**
     * Lets the caller drop the temp file after copying; createNewFileWhenExists stays true.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
                                               String fileName, boolean isDeleteTempFile) {
        return saveTempToFileService(tempUrl, appId, formId, pkId, fileName, isDeleteTempFile, true);
    }

    /**
     * Copies one temp-cache file into the attachment file service and returns the stored path. The
     * target path combines tenant, account, app, form, the pk with special characters stripped,
     * and a fresh UUID folder holding the file name with special symbols replaced. Depending on
     * the cache, the file is either streamed down and uploaded or moved in place.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
                                               String fileName, boolean isDeleteTempFile, boolean createNewFileWhenExists) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // A 32-character hex UUID folder keeps two uploads of the same name for the same bill from
        // sharing a path.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // Example: pk "12/3" becomes "123" and file name "a+b.txt" becomes "a_b.txt", so the last
        // part reads "<uuid>/a_b.txt".
        String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId,
                replaceSpeChar(String.valueOf(pkId)), uuid + "/" + replaceSpeSymbol(fileName));
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        FileItemExt fileItem = new FileItemExt(fileName, path, null);
        fileItem.setSource(FileSource.ATTACHMENT_PANEL);
        fileItem.setComputeDigest(true);
        fileItem.setCreateNewFileWhenExists(createNewFileWhenExists);
        fileItem.setAppId(appId);
        fileItem.setVerified(true);

        // When the cache cannot move temp data itself, the content is downloaded and uploaded; the
        // cache must then be a TempFileCacheDownloadable or the cast throws ClassCastException.
        if (!tempFileCache.supportTempToData(tempUrl)) {
            TempFileCacheDownloadable downloadable = (TempFileCacheDownloadable) tempFileCache;
            InputStream inputStream;
            try {
                // The download parameters come from the temp URL's query string via parseUrl,
                // which needs a '?' and name=value pairs.
                Map<String, String> params = parseUrl(tempUrl);
                TempFileCacheDownloadable.Content content = downloadable.download(params);
                inputStream = content.getInputStream();
            } catch (Exception e) {
                log.error(e);
                throw new KDException(new ErrorCode("GET_TEMP_FILE_ERROR", ResManager.loadKDString("临时文件获取失败。", "AttachmentServiceHelper_0", BOS_SVC_METADATA, new Object[0])));
            }
            // Any failure to fetch the temp content has already become a KDException with code
            // GET_TEMP_FILE_ERROR, so the stream here is always set.
            fileItem.setInputStream(inputStream);
            String url;
            try {
                url = service.upload(fileItem);
            } finally {
                // The stream is closed whether or not the upload succeeds; an upload failure still
                // reaches the caller.
                IOUtils.closeQuietly(inputStream);
            }
            // isDeleteTempFile is honored only on this download path; the move path below never
            // removes the temp entry here.
            if (isDeleteTempFile) {
                tempFileCache.remove(tempUrl);
            }
            return url;
        } else {
            // On the move path the file service moves the temp file itself and returns one result
            // per item; the first result's path is the stored path.
            fileItem.setTempFileUrl(tempUrl);
            List<FileItem> fileItemList = new ArrayList<>(1);
            fileItemList.add(fileItem);
            List<TempTransResult> tempTransResults = service.moveTempFile(fileItemList);
            return tempTransResults.get(0).getPath();
        }
    }

    public static final String IMAGE_TYPE = "jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tif,wmf";

    /**
     * Reads compresspicsize from the cached public parameters; an absent value or empty map gives
     * 0, which the save paths read as no image-size re-read. A value whose text is not a whole
     * number throws NumberFormatException.
     */
    public static long getCompressPicSize() {
        Map<String, Object> cache = (Map<String, Object>) SystemParamServiceHelper.loadPublicParametersFromCache();
        if (cache != null && cache.size() > 0 && cache.get("compresspicsize") != null) {
            return Long.parseLong(cache.get("compresspicsize").toString());
        }
        return 0;
    }

    /**
     * 读取磁盘剩余空间的自定义参数，未设置或有误时取默认值
     */
    public static long getDownloadNeedFreeSpace() {
        // Parameter read from the custom parameters, expected as a whole number.
        CustomParam customParam = new CustomParam();
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String attachmentDownloadAllFreeSpace = customParameterFromCache.get("ATTACHMENT_DOWNLOAD_ALL_FREE_SPACE");
        // An empty or missing value and an unparsable value both give 200 × 1024 × 1024 =
        // 209715200; a parse failure is also logged.
        if (StringUtils.isNotEmpty(attachmentDownloadAllFreeSpace)) {
            try {
                return Long.parseLong(attachmentDownloadAllFreeSpace);
            } catch (NumberFormatException e) {
                log.error("[附件全部下载：]获取自定义参数值：”磁盘剩余空间“ 异常 " + e);
                return 200 * 1024 * 1024;
            }
        } else {
            return 200 * 1024 * 1024;
        }
    }

    /**
     * 附件文件名默认的特殊符号
     */
    private static String defaultSpeSymbol = "/\\*\"?:<>|";

    /**
     * Returns the configured extra special symbols, "spesymbol" in the public parameters, or ""
     * when unset; the whole parameter map is logged at info level on every call.
     */
    public static String getSpeSymbol() {
        Map<String, Object> cache = (Map<String, Object>) SystemParamServiceHelper.loadPublicParametersFromCache();
        log.info("kd.bos.servicehelper.AttachmentServiceHelper.getSpeSymbol SystemParamServiceHelper.loadPublicParametersFromCache()--- " + SerializationUtils.toJsonString(cache));
        if (cache != null && cache.size() > 0 && cache.get("spesymbol") != null) {
            return cache.get("spesymbol").toString();
        }
        return "";
    }

    /**
     * Returns the full set of forbidden symbols when the file's base name contains any of them,
     * otherwise "". Whitespace is stripped from the configured set before it is merged with the
     * built-in one, e.g. configured "# &" becomes "#&".
     */
    public static String checkSpeSymbol(String fileFullName) {
        log.info("kd.bos.web.actions.AttachmentAction.checkSpeSymbol fileName ---- " + fileFullName);
        String speSymbol = getSpeSymbol();
        if (speSymbol == null) speSymbol = "";
        speSymbol = speSymbol.replaceAll("\\s*", "");
        String res = checkSpeSymbol(fileFullName, getSpeSymbol(defaultSpeSymbol, speSymbol));
        if (StringUtils.isNotBlank(res)) {
            return res;
        }
        return "";
    }

    /**
     * Checks only the name before the last '.', so "a.b/c" with symbol "/" is not caught in the
     * extension; the name must contain a '.', or substring(0, -1) throws
     * StringIndexOutOfBoundsException. On a hit it returns the whole symbol set, not the one
     * character found.
     */
    private static String checkSpeSymbol(String fileFullName, String speSymbol) {
        String fileName = fileFullName.substring(0, fileFullName.lastIndexOf('.'));
        for (int i = 0; i < speSymbol.length(); i++) {
            char speSymbolChar = speSymbol.charAt(i);
            if (fileName.contains(speSymbolChar + ""))
                return speSymbol + "";
        }
        return "";
    }

    /**
     * Appends to the defaults each configured character the defaults lack, keeping order and
     * repeats, e.g. configured "#/#" adds "##".
     */
    private static String getSpeSymbol(String defaultSpeSymbol, String speSymbol) {
        char[] chars = speSymbol.toCharArray();
        StringBuilder tempSpeSymbol = new StringBuilder();
        for (char aChar : chars) {
            if (!defaultSpeSymbol.contains(aChar + "")) tempSpeSymbol.append(aChar);
        }
        return defaultSpeSymbol + tempSpeSymbol;
    }

    /**
     * Deletes each special character everywhere in text, e.g. "a?b&c" becomes "abc"; the pk text
     * passed in must be non-null.
     */
    private static String replaceSpeChar(String text) {
        for (int i = 0; i < SPECIAL_CHARACTERS.length; i++) {
            if (text.contains(SPECIAL_CHARACTERS[i])) {
                text = text.replace(SPECIAL_CHARACTERS[i], "");
            }
        }
        return text;
    }

    /**
     * Replaces each of '%', '=' and '+' with '_' everywhere in text; text must be non-null.
     */
    public static String replaceSpeSymbol(String text) {
        for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
            if (text.contains(SPECIAL_SYMBOLS[i])) {
                text = text.replace(SPECIAL_SYMBOLS[i], "_");
            }
        }
        return text;
    }

    /**
     * Same as the next overload with temp access on, so returned URLs are session-encrypted.
     */
    @KSMethod
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return getAttachments(formId, pkId, attachKey, true);
    }

    @KSMethod
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean enableTempAccess) {
        // The single bill's list is found by String.valueOf(pkId); when the bill has no rows, or
        // pkId is null, an empty list is returned.
        return getAttachments(formId, new Object[]{pkId}, attachKey, enableTempAccess).getOrDefault(String.valueOf(pkId), new ArrayList<>());
    }

    @KSMethod
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean enableTempAccess) {
        return getAttachments(formId, pkIds, attachKey, enableTempAccess, false);
    }

    /**
     * Reads the rows of one panel for several bills and returns maps grouped by bill pk text, in
     * the order chosen by dragAtm. Each map carries name, size, uid, encoded full URL, relative
     * path, pk, source, creator and, when allowed, preview fields. Rows with a blank panel key are
     * given attachKey and saved back in one update.
     */
    @KSMethod
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean enableTempAccess,
                                                                        boolean dragAtm) {
        Map<String, List<Map<String, Object>>> datas = new HashMap<>();
        // Null pks are dropped and the rest become text; with none left, no query runs and the map
        // is empty.
        List<String> attachBillPks = rebuildBillPkIds(pkIds);
        if (!attachBillPks.isEmpty()) {
            ORM orm = ORM.create();
            QFilter[] filters = {
                    new QFilter(F_BILL_TYPE, "=", formId),
                    new QFilter(F_INTER_ID, "in", attachBillPks),
                    new QFilter(FATTACHMENT_PANEL, "=", attachKey)
            };
            // dragAtm orders by DRAGSEQ ASC, otherwise by FNUMBER ASC; within each bill the list
            // keeps this order.
            DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters, dragAtm ? FDRAGSEQ_ASC : FNUMBER_ASC);
            if (dynColl != null && !dynColl.isEmpty()) {
                List<DynamicObject> upd = new ArrayList<>();
                for (DynamicObject obj : dynColl) {
                    Map<String, Object> map = new HashMap<>(32);
                    String billPkId = obj.getString(F_INTER_ID);
                    String name = (String) obj.get(F_ATTACHMENT_NAME);
                    String url = null;
                    try {
                        // The version suffix is dropped before URL-encoding, e.g. "/a b/c.txt?v=1"
                        // becomes "%2Fa+b%2Fc.txt"; if encoding fails, url stays null and only the
                        // error is logged.
                        url = URLEncoder.encode(removeUrlVersion(String.valueOf(obj.get(F_FILE_ID))), UTF_8);
                    } catch (UnsupportedEncodingException e) {
                        log.error(e);
                    }
                    String attUrl = UrlService.getAttachmentFullUrl(url);
                    // With temp access the full URL is passed through the session encryption used
                    // by getEncreptURL.
                    if (enableTempAccess)
                        attUrl = getEncreptURL(attUrl);
                    map.put(LAST_MODIFIED, obj.get(F_MODIFY_TIME));
                    map.put("name", name);
                    // The size column must hold numeric text, such as "2048"; null or other text
                    // makes parseLong or the cast throw.
                    map.put("size", Long.parseLong((String) obj.get(FATTACHMENTSIZE)));
                    map.put("uid", obj.get(FNUMBER));
                    if (dragAtm) {
                        map.put(DRAGSEQ, obj.get(DRAGSEQ));
                    }
                    map.put("url", attUrl);
                    map.put("relativeUrl", String.valueOf(obj.get(F_FILE_ID)));
                    map.put("attPkId", obj.getPkValue());
                    map.put("entityNum", obj.get("FBILLTYPE"));
                    map.put("fileSource", obj.get(FILESOURCE));
                    map.put("downloadFilePath", AttachmentManageUtil.getPath(attUrl, true));
                    map.put(LOCAL_ID, obj.get(LOCAL_ID));
                    map.put(BILL_PK_ID, billPkId);
                    Object sort = obj.get(SORT);
                    if (sort != null) {
                        map.put(SORT, sort);
                    }
                    String type = (String) obj.get(FEXTNAME);
                    map.put("type", type);
                    // ablePreView reads "type" and "size", so both are put into the map before
                    // this check.
                    if (ablePreView(map)) {
                        String previewUrl = attUrl.replace("download.do", "preview.do");
                        map.put("previewurl", previewUrl);
                        map.put("previewFilePath", AttachmentManageUtil.getPath(previewUrl, false));
                    }
                    map.put(DESCRIPTION, obj.get(FDESCRIPTION));
                    map.put(STATUS, SUCCESS);
                    Object attachmentKey = obj.get(FATTACHMENT_PANEL);
                    // Rows saved without a panel key are backfilled with the requested key and
                    // queued for one update after the loop.
                    if (StringUtils.isBlank(attachmentKey)) {
                        obj.set(FATTACHMENT_PANEL, attachKey);
                        upd.add(obj);
                    }
                    // The map always gets the requested panel key, even for rows just backfilled.
                    map.put(FATTACHMENT_PANEL, attachKey);
                    Timestamp createdate = (Timestamp) obj.get(FCREATETIME);
                    if (createdate != null) map.put(CREATE_DATE, createdate.getTime());
                    DynamicObject creator = (DynamicObject) obj.get(FCREATEMEN);
                    if (creator != null) {
                        // The creator's display value is read through the name property of its
                        // basedata type, so it follows whichever field that entity names.
                        map.put(CREATOR, creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
                        map.put(CREATOR_ID, creator.get("id"));
                    }
                    // Groups by the row's bill pk text, making a new list the first time a bill is
                    // seen.
                    datas.computeIfAbsent(billPkId, k -> new ArrayList<>()).add(map);
                }
                if (!upd.isEmpty())
                    orm.update(upd);
            }
        }
        return datas;
    }

    /**
     * Reads the form's runtime metadata and returns the drag-ordering flag of the control whose
     * key equals attachKey; when that control is not an AttachmentPanelAp, or no control matches,
     * the answer is false.
     */
    private static boolean isDragAtm(String formId, String attachKey) {
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form),
                MetaCategory.Form);
        if (formMeta != null) {
            List<ControlAp<?>> aps = formMeta.getItems();
            for (ControlAp<?> ap : aps) {
                if (StringUtils.equals(ap.getKey(), attachKey)) {
                    if (ap instanceof AttachmentPanelAp) {
                        return ((AttachmentPanelAp) ap).getDragAtm();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Turns pks into their text form, skipping nulls, e.g. {100L, null, "A"} gives ["100", "A"]; a
     * null array gives an empty list.
     */
    private static List<String> rebuildBillPkIds(Object[] pkIds) {
        List<String> pkList = new ArrayList<>();
        if (pkIds == null) {
            return pkList;
        }
        for (Object pk : pkIds) {
            if (pk != null) {
                pkList.add(String.valueOf(pk));
            }
        }
        return pkList;
    }

    /**
     * Checks only the built-in extension list and the global switch; custom extensions, size and
     * preview-type lists, which the map overload uses, are ignored.
     */
    @Deprecated
    public static boolean ablePreView(String type) {
        boolean enablePreView = isEnablePreView();
        return FileUtil.isExtExist(type) && enablePreView;
    }

    /**
     * The switch comes from the attpreviewable parameter; when that parameter set is empty, the
     * system property fileserver.attachment.preview is read instead.
     */
    private static boolean isEnablePreView() {
        Map<String, Object> securityParam = ((IParameterReaderService) ServiceSvcFactory
                .getService(IParameterReaderService.class))
                .loadPublicParameterFromCache(BOS_FILE_SECURITY);
        // Only the text "true", in any case, enables preview; a missing system property or
        // parameter entry gives null or "null", which parse as false.
        String canPreview = securityParam.size() == 0 ? System.getProperty("fileserver.attachment.preview")
                : String.valueOf(securityParam.get("attpreviewable"));
        boolean isEnablePreView = false;
        try {
            isEnablePreView = Boolean.parseBoolean(canPreview);
        } catch (Exception e) {
            log.warn(e);
        }
        return isEnablePreView;
    }

    /**
     * Decides if an attachment map may get a preview link: it needs a non-blank String "type", a
     * size whose text parses to a non-zero long, and the global switch on. A known or custom
     * extension then passes; any other extension passes only if the configured preview type
     * supports it. A size of "abc" stays 0 and fails.
     */
    public static boolean ablePreView(Map attMap) {
        Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        // Logging of each checked map is switched on by the custom parameter Attachment_LOG_EXT
        // set to "true".
        if (Boolean.parseBoolean(customParameterFromCache.get("Attachment_LOG_EXT"))) {
            log.info("kd.bos.servicehelper.AttachmentServiceHelper.ablePreview : " + SerializationUtils.toJsonString(attMap));
        }
        String extName = attMap.get("type") instanceof String ? (String) attMap.get("type") : "";
        Object size = attMap.get("size");
        long fileSize = 0;
        if (size != null && NumberUtils.isParsable(String.valueOf(size))) {
            fileSize = Long.parseLong(String.valueOf(size));
        }
        if (StringUtils.isBlank(extName) || fileSize == 0) {
            return false;
        }
        if (!isEnablePreView()) {
            return false;
        }
        // The built-in result is passed to AttachmentKit.isCustomExtExist, which decides the
        // extension check including custom extensions.
        boolean extCheck = FileUtil.isExtExist(extName);
        // 支持自定义扩展名
        extCheck = AttachmentKit.isCustomExtExist(extCheck, extName);
        if (!extCheck) {
            return checkCanPreviewByPreviewType(extName);
        }
        return true;
    }

    /**
     * Looks up the support list of the deployed preview type and matches the extension against it
     * ignoring case, e.g. "PDF" matches "pdf". An unknown type yields an empty list and false; a
     * null type would make the switch throw NullPointerException.
     */
    private static boolean checkCanPreviewByPreviewType(String extName) {
        // 判断服务器上部署的预览类型是哪种
        String previewType = ParamUtil.getPreviewType();
        // The V3 flag only matters for PREVIEW_PUBLIC, which then uses the V3 support list.
        boolean isV3 = ParamUtil.isWpsV3();
        if (PREVIEW_PUBLIC.equals(previewType) && isV3) {
            previewType = PREVIEW_PUBLIC_V3;
        }

        String[] supportTypeArray;
        switch (previewType) {
            case PREVIEW_ONLYOFFICE:
                supportTypeArray = SupportPreviewTypeConstant.onlyOfficeSupportPreview;
                break;
            case PREVIEW_PUBLIC:
                supportTypeArray = SupportPreviewTypeConstant.wpsPublicSupportPreview;
                break;
            case PREVIEW_PUBLIC_V3:
                supportTypeArray = SupportPreviewTypeConstant.wpsPublicV3SupportPreview;
                break;
            case PREVIEW_PRIVATE:
                supportTypeArray = SupportPreviewTypeConstant.wpsPrivateSupportPreview;
                break;
            case PREVIEW_YOZO:
                supportTypeArray = SupportPreviewTypeConstant.yozoSupportPreview;
                break;
            case PREVIEW_KKFILE:
                supportTypeArray = SupportPreviewTypeConstant.kkFileViewSupportPreview;
                break;
            default:
                supportTypeArray = new String[0];
                break;
        }

        for (String ext : supportTypeArray) {
            if (ext.equalsIgnoreCase(extName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps url with the session encryption from EncreptSessionUtils; getAttachments,
     * getAttachmentsForApi and getTempAttachments use it for returned links.
     */
    public static String getEncreptURL(String url) {
        return EncreptSessionUtils.encryptSession(url);
    }

    /**
     * Deletes the row with this uid for one bill and form, and its file when nothing else refers
     * to it; the work runs later on the thread pool.
     */
    public static void remove(String formId, Object pkId, Object fileUid) {
        if (pkId != null)
            pkId = pkId instanceof String ? pkId : "" + pkId;

        QFilter[] filters = {
                new QFilter(FNUMBER, "=", fileUid),
                new QFilter(F_INTER_ID, "=", pkId),
                new QFilter(F_BILL_TYPE, "=", formId)
        };
        removeAttachByQFilter(filters);
    }

    /**
     * Deletes every panel row of one bill and form, and their unreferenced files, in the
     * background.
     */
    public static void remove(String formId, Object pkId) {
        if (pkId != null) {
            pkId = pkId instanceof String ? pkId : "" + pkId;
        }
        QFilter[] filters = {
                new QFilter(F_INTER_ID, "=", pkId),
                new QFilter(F_BILL_TYPE, "=", formId)
        };
        removeAttachByQFilter(filters);
    }

    /**
     * A null or empty list returns at once; pks are matched by their text form, e.g. 100L as
     * "100".
     */
    public static void batchRemove(String formId, List<Object> pkIds) {
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        QFilter[] filters = {
                new QFilter(F_INTER_ID, "in", pkIds.stream().map(String::valueOf).toArray()),
                new QFilter(F_BILL_TYPE, "=", formId)
        };
        removeAttachByQFilter(filters);
    }

    /**
     * Queries matching rows now and clears temp-cache URLs immediately; stored paths are collected
     * once each in a set, then a pool task deletes the rows by the same filters and each file no
     * row or field still refers to. With no matching rows nothing is queued. The caller returns
     * before the task runs, so rows may still be visible just afterwards.
     */
    private static void removeAttachByQFilter(QFilter[] filters) {
        ORM orm = ORM.create();
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(AttachmentPanelEntityNumber, F_ID_FILEID, filters);
        if (null != dynamicObjectCollection && dynamicObjectCollection.size() > 0) {
            Set<String> urlSet = new HashSet<>();
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String url = dynamicObject.getString(F_FILE_ID);
                // Rows with no file path have nothing to clean up.
                if (StringUtils.isBlank(url)) {
                    continue;
                }
                // 临时文件从临时文件缓存中删除
                if (url.contains(CONFIG_KEY)) {
                    // Temp files live only in the cache, so they are dropped there and never reach
                    // the reference check.
                    CacheFactory.getCommonCacheFactory().getTempFileCache().remove(url);
                } else {
                    // A set keeps each path once even when several rows shared it.
                    urlSet.add(url);
                }
            }
            // 异步移除数据
            threadPool.execute(() -> {
                // 先删除业务数据，后删除文件
                orm.delete(AttachmentPanelEntityNumber, filters);
                for (String url : urlSet) {
                    // The rows were deleted just before, so checkRefByPath no longer counts them;
                    // had the files been checked first, each file would still look referenced by
                    // its own row and never be deleted.
                    boolean canDelete = !checkRefByPath(url);
                    if (canDelete) {
                        // The file, its mapping record of type "attach" and any preview copies are
                        // removed only for unreferenced paths.
                        FileServiceFactory.getAttachmentFileService().delete(url);
                        BillFileMappingWriter.removeMappingRecord(url, "attach");
                        // 移除云之家预览产生的文件
                        removeYzjPreviewFile(url);
                    }
                }
            });
        }
    }

    private static void removeYzjPreviewFile(String path) {
        // Only when the configured preview type is "1" are preview copies deleted; failures are
        // logged and do not stop the loop.
        if ("1".equals(ParamUtil.getPreviewType())) {
            try {
                FileServiceFactory.getAttachmentFileService().deletePreviewWps(path, ParamUtil.getYzjParam());
            } catch (Exception e) {
                log.error("移除元之家预览文件失败,meg:" +e.getMessage());
            }
        }
    }

    /**
     * Validates the request map, then writes panel rows or attachment-field data for each key. On
     * success the map holds success true and a message; on failure the same keys are set but the
     * exception is rethrown, so callers only get the map back on success.
     */
    public static Map<String, Object> bindingAttachment(Map<String, Object> params) throws Exception {
        Map<String, Object> resultMap = new HashMap<>(3);
        try {
            BindingAttachmentInfo bindingInfo = new BindingAttachmentInfo();
            prepareProperty(params, bindingInfo);
            // Runs only when validation has filled bindingInfo; doSyncData depends on its entity
            // number, panel keys, field mapping and normalized dtos.
            doSyncData(bindingInfo);
        } catch (Exception e) {
            resultMap.put(SUCCESS, Boolean.FALSE);
            resultMap.put("message", e.getMessage());
            throw e;
        }
        resultMap.put(SUCCESS, Boolean.TRUE);
        resultMap.put("message", ResManager.loadKDString("请求成功", "AttachmentPanel_5", BOS_SVC_METADATA, new Object[0]));
        return resultMap;
    }

    /**
     * Any result other than "true", ignoring case, becomes the message of the thrown exception.
     */
    private static void prepareProperty(Map<String, Object> reqParams, BindingAttachmentInfo bindingInfo) throws Exception {
        String validResult = doParamsValid(reqParams, bindingInfo);
        if (!"true".equalsIgnoreCase(validResult)) {
            throw new Exception(validResult);
        }
    }

    /**
     * Returns "true" when the request is valid, otherwise a localized message; the first problem
     * found ends the check. Along the way it fills in bindingInfo: entity number, panel keys,
     * field-to-entry mapping, and normalized dtos. Items in data may be plain maps from JSON,
     * which is why each one is round-tripped through JSON into AttDto.
     */
    protected static String doParamsValid(Map<String, Object> params, BindingAttachmentInfo bindingInfo) throws IOException {
        // Checks run in order and the first failure ends them, so a request missing formNumber
        // never reports a missing billPkId.
        if (params == null) {
            return ResManager.loadKDString("获取不到参数", "AttachmentPanel_6", BOS_SVC_METADATA, new Object[0]);
        }
        if (params.get(FORM_NUMBER) == null) {
            return ResManager.loadKDString("缺少formNumber参数", "AttachmentPanel_7", BOS_SVC_METADATA, new Object[0]);
        }
        bindingInfo.setFormNumber(params.get(FORM_NUMBER).toString());
        if (StringUtils.isBlank(params.get(BILL_PK_ID))) {
            return ResManager.loadKDString("缺少billPkId参数", "AttachmentPanel_8", BOS_SVC_METADATA, new Object[0]);
        }
        bindingInfo.setBillPkId(params.get(BILL_PK_ID).toString());
        // data maps each panel or field key to its attachments; the items may be plain maps, which
        // is why they are converted per item below.
        Map<String, List<AttDto>> data = (Map<String, List<AttDto>>) params.get("data");
        if (data == null || data.size() == 0) {
            return ResManager.loadKDString("data参数为空", "AttachmentPanel_9", BOS_SVC_METADATA, new Object[0]);
        }
        bindingInfo.setAttInfos(data);
        // The form number must resolve to form metadata with an entity id, otherwise the same
        // invalid-formNumber message is returned.
        String id = MetadataDao.getIdByNumber(bindingInfo.getFormNumber(), MetaCategory.Form);
        if (id == null) {
            return String.format(ResManager.loadKDString("formNumber参数有误：%s。", "AttachmentPanel_10", BOS_SVC_METADATA, new Object[0]),
                    bindingInfo.getFormNumber());
        }
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        if (StringUtils.isBlank(formMeta.getEntityId())) {
            return String.format(ResManager.loadKDString("formNumber参数有误：%s。", "AttachmentPanel_10", BOS_SVC_METADATA, new Object[0]),
                    bindingInfo.getFormNumber());
        }
        String entityId = formMeta.getEntityId();
        // The entity key becomes the entity number used to load the bill and, later, to tell
        // header fields from entry fields.
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        bindingInfo.setEntityNumber(entityMeta.getKey());
        DynamicObject dynamicObject = null;
        try {
            // The bill must load by billPkId; both a failure and a null result report the pk
            // through the formNumber message.
            dynamicObject = BusinessDataServiceHelper.loadSingle(bindingInfo.getBillPkId(), bindingInfo.getEntityNumber());
        } catch (Exception e) {
            return String.format(ResManager.loadKDString("formNumber参数有误：%s。", "AttachmentPanel_10", BOS_SVC_METADATA, new Object[0]),
                    bindingInfo.getBillPkId());
        }
        if (dynamicObject == null) {
            return String.format(ResManager.loadKDString("formNumber参数有误：%s。", "AttachmentPanel_10", BOS_SVC_METADATA, new Object[0]),
                    bindingInfo.getBillPkId());
        }
        // Every AttachmentPanelAp control on the form adds its key as a valid panel key.
        for (ControlAp<?> control : formMeta.getItems()) {
            if (control instanceof AttachmentPanelAp) {
                bindingInfo.getAttPanels().add(control.getKey());
            }
        }
        // Every AttachmentField in any entity maps to the key of the entity holding it.
        for (Entity<?, ?> entry : entityMeta.getEntitys()) {
            for (EntityItem<?> item : entry.getItems()) {
                if (item instanceof AttachmentField) {
                    // A subentry field maps to "parent.sub", e.g. parent entry "entryentity" and
                    // subentry "subentity" give "entryentity.subentity"; later code splits on the
                    // '.'.
                    String entryKey = entry instanceof SubEntryEntity
                            ? entityMeta.getItemById(((SubEntryEntity) entry).getParentEntryId()).getKey() + "."
                            + entry.getKey() : entry.getKey();
                    bindingInfo.getAttFieldEntryMapping().put(item.getKey(), entryKey);
                }
            }
        }

        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        for (Entry<String, List<AttDto>> attData : bindingInfo.getAttInfos().entrySet()) {
            String attKey = attData.getKey();
            List<AttDto> value = attData.getValue();
            List<AttDto> attDtoList = new ArrayList(value.size());
            // i counts attachments from 1 so messages name them as a user would, e.g. the 2nd of
            // "attachmentpanel".
            int i = 1;
            for (Object attValue : value) {
                // A JSON round trip turns either a plain map or an AttDto into an AttDto.
                AttDto attDto = SerializationUtils
                        .fromJsonString(SerializationUtils.toJsonString(attValue), AttDto.class);
                String path = attDto.getPath();
                if (StringUtils.isBlank(path)) {
                    return String.format(ResManager.loadKDString("data参数：%1$s第%2$s个附件缺少path参数。", "AttachmentPanel_2", BOS_SVC_METADATA, new Object[0]), attKey,
                            i);
                }
                Long size = attDto.getSize();
                if (size == null || size <= 0) {
                    return String.format(ResManager.loadKDString("data参数：%1$s第%2$s个附件size参数必填且必须大于0。", "AttachmentPanel_3", BOS_SVC_METADATA, new Object[0]), attKey,
                            i);
                }

                String usableUrl = path;
                try {
                    // 解码路径并去掉开头多余的 /
                    path = URLDecoder.decode(path, UTF_8);
                    // After URL decoding, doubled leading slashes collapse, e.g. "%2F%2Fa%2Fb.txt"
                    // becomes "//a/b.txt" and then "/a/b.txt".
                    while (path.startsWith(DIV + DIV))
                        path = path.replaceFirst(DIV + DIV, DIV);
                    usableUrl = path;
                    // usableUrl keeps the decoded path, while path becomes the file service's real
                    // path, used only for the existence test and the name parts.
                    path = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(path);
                } catch (UnsupportedEncodingException e) {
                    log.error(e);
                }
                // The real path must contain a '.' and a '/' and exist on the file service; the
                // message quotes the path as the caller sent it.
                if (!(path.contains(".") && path.contains(DIV) && attachmentFileService.exists(path))) {
                    return String.format(ResManager.loadKDString("data参数：%1$s第%2$s个附件path参数错误（%3$s）", "AttachmentPanel_4", BOS_SVC_METADATA, new Object[0]),
                            attKey, i, attDto.getPath());
                }
                // The stored path is the decoded one; extension and file name come from the real
                // path, e.g. "/x/y/report.pdf" gives "pdf" and "report.pdf".
                attDto.setPath(usableUrl);
                String extName = path.substring(path.lastIndexOf('.') + 1);
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                attDto.setExtName(extName);
                attDto.setFileName(fileName);
                attDtoList.add(attDto);
                i++;
            }
            // The key's list is replaced by the normalized dtos, which doSyncData reads.
            bindingInfo.getAttInfos().put(attKey, attDtoList);
            boolean errorAttKey = true;
            // A key naming an attachment field is valid as a field; when its entity is not the
            // bill's main entity, each attachment must name an existing entry row.
            if (bindingInfo.getAttFieldEntryMapping().containsKey(attKey)) {
                errorAttKey = false;
                List<AttDto> attDtos = data.get(attKey);
                // Fields mapped to the entity number itself are header fields and need no
                // entryPkId.
                if (!bindingInfo.getEntityNumber().equals(bindingInfo.getAttFieldEntryMapping().get(attKey))) {
                    int j = 1;
                    for (Object attValue : attDtos) {
                        AttDto attDto = SerializationUtils
                                .fromJsonString(SerializationUtils.toJsonString(attValue), AttDto.class);
                        if (StringUtils.isBlank(attDto.getEntryPkId())) {
                            return String.format(ResManager.loadKDString("附件字段 : %1$s 第 %2$s 个附件缺少entryPkId参数", "AttachmentFieldServiceHelper_4",
                                    BOS_SVC_METADATA, new Object[0]), attKey, j);
                        }
                        String entryKey = bindingInfo.getAttFieldEntryMapping().get(attKey);
                        // For a subentry the parent collection is walked and each parent's
                        // subentry rows are searched; otherwise the entry rows themselves are
                        // matched.
                        boolean subEntry = entryKey.contains(".");
                        DynamicObjectCollection entryDynCollection = subEntry
                                ? dynamicObject.getDynamicObjectCollection(entryKey.split("\\.")[0])
                                : dynamicObject.getDynamicObjectCollection(entryKey);
                        boolean errorEntryPkId = true;
                        // entryPkId is compared with the text form of each row's pk, e.g. "100"
                        // matches pk 100L.
                        for (DynamicObject obj : entryDynCollection) {
                            if (subEntry) {
                                DynamicObjectCollection subEntryDynCollection = obj
                                        .getDynamicObjectCollection(entryKey.split("\\.")[1]);
                                for (DynamicObject object : subEntryDynCollection) {
                                    if (attDto.getEntryPkId().equals(String.valueOf(object.getPkValue()))) {
                                        errorEntryPkId = false;
                                        break;
                                    }
                                }
                            } else {
                                if (attDto.getEntryPkId().equals(String.valueOf(obj.getPkValue()))) {
                                    errorEntryPkId = false;
                                    break;
                                }
                            }
                        }
                        if (errorEntryPkId) {
                            return String.format(ResManager.loadKDString("附件字段：%1$s第 %2$s 个附件entryPkId参数错误（%3$s）", "AttachmentPanel_12", BOS_SVC_METADATA, new Object[0]), attKey, j, attDto.getEntryPkId());
                        }
                        j++;
                    }
                }
            }
            // A key that is neither a panel key nor an attachment field key is rejected by name.
            if (!bindingInfo.getAttPanels().contains(attKey) && errorAttKey) {
                return String.format(ResManager.loadKDString("%1$s没有此附件面板或附件字段：%2$s", "AttachmentPanel_13", BOS_SVC_METADATA, new Object[0]),
                        bindingInfo.getFormNumber(), attKey);
            }
        }
        return "true";
    }

    /**
     * Writes each validated key: panel keys become bos_attachment rows, field keys become
     * bd_attachment data linked into the bill; a key that is both is treated as a panel. Each key
     * is written by its own save calls.
     */
    private static void doSyncData(BindingAttachmentInfo bindingInfo) throws Exception {
        try {
            for (Entry<String, List<AttDto>> data : bindingInfo.getAttInfos().entrySet()) {
                if (bindingInfo.getAttPanels().contains(data.getKey())) {
                    doSyncAttPanel(data.getValue(), data.getKey(), bindingInfo);
                } else {
                    if (bindingInfo.getAttFieldEntryMapping().containsKey(data.getKey())) {
                        doSyncAttField(data.getValue(), data.getKey(), bindingInfo);
                    }
                }
            }
        } catch (ParseException e) {
            // A date text not in "yyyy-MM-dd HH:mm:ss" surfaces here and is rethrown as a
            // localized save-failure exception with the cause kept.
            log.error(e);
            throw new Exception(ResManager.loadKDString("附件数据保存失败", "AttachmentPanel_14", BOS_SVC_METADATA, new Object[0]), e);
        }
    }

    /**
     * Creates one panel row per dto and saves them together. Ids come from the entity's sequence
     * and uids from the bos_attachment_uid sequence, so these uids are plain numbers. FBillType
     * holds the entity number and FInterID the bill pk text.
     */
    private static List<DynamicObject> doSyncAttPanel(List<AttDto> dtos, String attKey, BindingAttachmentInfo bindingInfo)
            throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int size = dtos.size();
        DynamicObjectType entityType = (DynamicObjectType) ORM.create().getDataEntityType(AttachmentPanelEntityNumber);
        // Both id arrays have one entry per dto, indexed by i.
        long[] ids = DB.genLongIds(AttachmentPanelEntityNumber, size);
        long[] numbers = DB.genLongIds("bos_attachment_uid", size);
        List<DynamicObject> objects = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Object data = dtos.get(i);
            AttDto dto = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data), AttDto.class);
            DynamicObject dynamicObject = new DynamicObject(entityType, null);
            dynamicObject.set("id", ids[i]);
            dynamicObject.set(FNUMBER, numbers[i]);
            dynamicObject.set(F_BILL_TYPE, bindingInfo.getEntityNumber());
            dynamicObject.set(F_INTER_ID, bindingInfo.getBillPkId());

            Date today = new Date();
            // Dates must match "yyyy-MM-dd HH:mm:ss", e.g. "2020-01-31 08:05:00"; blank values use
            // the time of this row's creation.
            String lastModified = dto.getLastModified();
            if (StringUtils.isBlank(lastModified)) {
                dynamicObject.set(F_MODIFY_TIME, today);
            } else {
                dynamicObject.set(F_MODIFY_TIME, sdf.parse(lastModified));
            }

            if (StringUtils.isBlank(dto.getCreateTime())) {
                dynamicObject.set(FCREATETIME, today);
            } else {
                dynamicObject.set(FCREATETIME, sdf.parse(dto.getCreateTime()));
            }

            String name = dto.getFileName();
            dynamicObject.set(FALIAS_FILE_NAME, name);
            dynamicObject.set(F_ATTACHMENT_NAME, name);
            dynamicObject.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            dynamicObject.set(FATTACHMENTSIZE, dto.getSize());
            // A blank createUserId in the dto means the current request user is recorded as
            // creator.
            dynamicObject.set(FCREATEMEN,
                    StringUtils.isNotBlank(dto.getCreateUserId()) ? dto.getCreateUserId() : RequestContext.get().getUserId());
            dynamicObject.set(FATTACHMENT_PANEL, attKey);
            dynamicObject.set(FDESCRIPTION, dto.getDescription());
            // The path is the decoded, usable path validation stored in the dto.
            dynamicObject.set("ffileid", dto.getPath());
            objects.add(dynamicObject);
        }
        if (objects.size() > 0) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[objects.size()]));
        }
        return objects;
    }

    /**
     * Reloads the bill, groups dtos by entryPkId, creates bd_attachment data per group, and links
     * their ids into the header or the matching entry row's attKey collection. The new attachment
     * data is saved first, then the bill, so the bill's links point to rows already written. The
     * returned map holds both and is not read by doSyncData.
     */
    private static Map<String, Object> doSyncAttField(List<AttDto> dtos, String attKey, BindingAttachmentInfo bindingInfo)
            throws ParseException {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bindingInfo.getBillPkId(), bindingInfo.getEntityNumber());
        // A missing entryPkId is kept as a null key, so header attachments form one group.
        Map<String, List<AttDto>> dtosByEntryPkId = new HashMap<>();
        for (Object v : dtos) {
            AttDto dto = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(v), AttDto.class);
            if (dtosByEntryPkId.containsKey(dto.getEntryPkId())) {
                dtosByEntryPkId.get(dto.getEntryPkId()).add(dto);
            } else {
                List<AttDto> list = new ArrayList<>();
                list.add(dto);
                dtosByEntryPkId.put(dto.getEntryPkId(), list);
            }
        }

        List<DynamicObject> attFieldObjList = new ArrayList<>();
        for (Entry<String, List<AttDto>> data : dtosByEntryPkId.entrySet()) {
            if (data.getValue().size() == 0) {
                continue;
            }
            // createAttFieldBaseData returns the new ids under "pkIdList" and the unsaved objects
            // under "dynObjList".
            Map baseDataResult = createAttFieldBaseData(data.getValue());
            List<Object> baseDataIds = (List<Object>) baseDataResult.get("pkIdList");
            attFieldObjList.addAll((List<DynamicObject>) baseDataResult.get("dynObjList"));

            // A blank entryPkId, or one equal to the bill pk, links the attachments to the
            // header's attKey collection.
            if (StringUtils.isBlank(data.getKey()) || bindingInfo.getBillPkId().equals(data.getKey())) {
                DynamicObjectCollection dCollection = bill.getDynamicObjectCollection(attKey);
                for (Object baseId : baseDataIds) {
                    DynamicObject newObj = new DynamicObject(dCollection.getDynamicCollectionItemPropertyType());
                    newObj.set("fbasedataid_id", baseId);
                    dCollection.add(newObj);
                }
            } else {
                // The entry key read from the mapping decides whether the lookup descends into
                // subentries after the '.'.
                String entryKey = bindingInfo.getAttFieldEntryMapping().get(attKey);
                Boolean subEntry = entryKey.contains(".");
                DynamicObjectCollection entryDynCollection = subEntry
                        ? bill.getDynamicObjectCollection(entryKey.split("\\.")[0])
                        : bill.getDynamicObjectCollection(entryKey);
                for (DynamicObject dynamicObject : entryDynCollection) {
                    if (subEntry) {
                        DynamicObjectCollection subEntryDynCollection = dynamicObject
                                .getDynamicObjectCollection(entryKey.split("\\.")[1]);
                        for (DynamicObject object : subEntryDynCollection) {
                            // Only the entry or subentry row whose pk text equals the group key
                            // gets the new links; with no such row the group's attachment data is
                            // still saved but linked nowhere.
                            if (StringUtils.equals(data.getKey(), String.valueOf(object.getPkValue()))) {
                                DynamicObjectCollection dCollection = object.getDynamicObjectCollection(attKey);
                                for (Object baseId : baseDataIds) {
                                    DynamicObject newObj = new DynamicObject(
                                            dCollection.getDynamicCollectionItemPropertyType());
                                    newObj.set("fbasedataid_id", baseId);
                                    dCollection.add(newObj);
                                }
                            }
                        }
                    } else {
                        if (StringUtils.equals(data.getKey(), String.valueOf(dynamicObject.getPkValue()))) {
                            DynamicObjectCollection dCollection = dynamicObject.getDynamicObjectCollection(attKey);
                            for (Object baseId : baseDataIds) {
                                DynamicObject newObj = new DynamicObject(
                                        dCollection.getDynamicCollectionItemPropertyType());
                                newObj.set("fbasedataid_id", baseId);
                                dCollection.add(newObj);
                            }
                        }
                    }
                }
            }
        }

        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("attFieldObjList", attFieldObjList);
        resultMap.put("billObj", bill);

        if (attFieldObjList.size() > 0) {
            SaveServiceHelper.save(attFieldObjList.toArray(new DynamicObject[0]));
        }
        // The reloaded bill is saved with its new attachment links; a bill that failed to load is
        // skipped.
        if (bill != null) {
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        return resultMap;

    }

    /**
     * Builds one unsaved bd_attachment object per dto with ids from one batch, and returns the ids
     * under "pkIdList" and the objects under "dynObjList". Times are stored as epoch milliseconds;
     * the date formats are those of doSyncAttPanel.
     */
    private static Map createAttFieldBaseData(List<AttDto> dtos) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int size = dtos.size();
        long[] ids = ORM.create().genLongIds("bd_attachment", size);
        List<Long> idList = new ArrayList<>(ids.length);
        for (long id : ids) {
            idList.add(id);
        }
        List<DynamicObject> dys = new ArrayList<>(size);
        int i = 0;
        Date now = new Date();
        for (AttDto dto : dtos) {
            DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            String fileName = dto.getFileName();
            String type = fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
            attObj.set("name", fileName);
            attObj.set("size", dto.getSize());
            attObj.set("url", dto.getPath());
            attObj.set("type", type);
            attObj.set("description", dto.getDescription());
            // The flag values "1" and "B" are written as fixed literals for every imported
            // attachment.
            attObj.set("tempfile", "1");
            attObj.set("pageid", "");
            attObj.set("number", UUID.randomUUID().toString());
            attObj.set("status", "B");
            if (StringUtils.isBlank(dto.getCreateTime())) {
                attObj.set("createtime", now.getTime());
            } else {
                attObj.set("createtime", sdf.parse(dto.getCreateTime()).getTime());
            }

            if (StringUtils.isBlank(dto.getLastModified())) {
                attObj.set("modifytime", now.getTime());
            } else {
                attObj.set("modifytime", sdf.parse(dto.getLastModified()).getTime());
            }

            attObj.set("creator",
                    StringUtils.isNotBlank(dto.getCreateUserId()) ? dto.getCreateUserId() : RequestContext.get().getUserId());
            attObj.set("id", ids[i]);
            // ids[i] is read before ++i runs, so the first dto with id 501 gets "rc-import-501-1",
            // the second "rc-import-<id>-2".
            attObj.set("uid", "rc-import-" + ids[i] + "-" + ++i);
            dys.add(attObj);
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("pkIdList", idList);
        resultMap.put("dynObjList", dys);
        return resultMap;
    }

    /**
     * 绑定附件生成参数Map
     *
     * @param formNumber  单据标识
     * @param billPkId    单据id
     * @param attDtoList  attDto对象list
     * @return Map<String , Object> 生成的参数集合
     */
    public static Map<String, Object> genBindingParam(String formNumber, String billPkId, List<AttDto> attDtoList) throws Exception {
        // Builds the request map bindingAttachment expects: formNumber, billPkId and data, with
        // dtos grouped by attKey in input order. A dto with a blank attKey or blank path throws
        // before any grouping is returned.
        Map<String, Object> params = new HashMap<>(16);
        Map<String, List<AttDto>> attMap = new HashMap<>();
        params.put(FORM_NUMBER, formNumber);
        params.put(BILL_PK_ID, billPkId);

        for (AttDto attDto : attDtoList) {
            if (StringUtils.isBlank(attDto.getAttKey())) {
                throw new Exception(ResManager.loadKDString("缺少attKey参数","AttachmentPanel_15", BOS_SVC_METADATA, new Object[0]));
            }
            if (StringUtils.isBlank(attDto.getPath())) {
                throw new Exception(ResManager.loadKDString("缺少path参数","AttachmentPanel_16", BOS_SVC_METADATA, new Object[0]));
            }
            if (attMap.containsKey(attDto.getAttKey())) {
                attMap.get(attDto.getAttKey()).add(attDto);
            } else {
                List<AttDto> dtoList = new ArrayList<>();
                dtoList.add(attDto);
                attMap.put(attDto.getAttKey(), dtoList);
            }
        }
        params.put("data", attMap);
        return params;
    }

    /**
     * 通过文件在文件服务器的绝对路径，获得文件大小
     */
    public static int getFileSizeByPath(String path) throws Exception {
        // The path is URL-decoded and doubled leading slashes collapse, e.g. "%2F%2Fa%2Fb.txt"
        // becomes "/a/b.txt".
        try {
            path = URLDecoder.decode(path, UTF_8);
            while (path.startsWith("//"))
                path = path.replaceFirst("//", "/");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        // The decoded path must contain a '.' and a '/' and exist; otherwise an exception names
        // the path.
        if (path.contains(".") && path.contains("/") && attachmentFileService.exists(path)) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // The whole file is downloaded into memory and the byte count returned.
            attachmentFileService.download(path, outStream, null);
            return outStream.toByteArray().length;
        } else {
            throw new Exception(String.format(ResManager.loadKDString("path参数错误，文件不存在：%s。", "AttachmentPanel_17", BOS_SVC_METADATA, new Object[0]), path));
        }
    }

    /**
     * 依据文件路径查询引用此文件的附件面板数据
     *
     * @param path 文件地址
     */
    public static DynamicObjectCollection getRefCollectionByPath(String path) {
        // Every "//" in the path is replaced, not only a leading one, e.g. "//a//b" becomes
        // "/a/b"; the lookup is an exact match on FFileId.
        while (path.startsWith("//"))
            path = path.replace("//", "/");
        QFilter[] filters = {
                new QFilter(F_FILE_ID, "=", path)
        };
        return QueryServiceHelper.query(AttachmentPanelEntityNumber, F_ID_FILEID, filters);
    }

    /**
     * 依据文件路径判断附件面板或附件字段中是否有对象引用此文件
     *
     * @param path 文件地址
     */
    public static boolean checkRefByPath(String path) {
        // Returns true when a panel row, more than one attachment-field record, or one referenced
        // attachment-field record points at any spelling of path. Every "//" is first collapsed to
        // "/".
        while (path.startsWith("//"))
            path = path.replace("//", "/");
        // 路径不含扩展名时去掉其中的 /
        if (!path.contains("."))
            path = path.replace("/", "");
        // Alternative spellings come from getRelationPaths: with and without a leading '/', plus
        // paths linked through the attachment center or the file-path mapping table.
        Set<String> relationPaths = getRelationPaths(path);
        QFilter[] filters = new QFilter(F_FILE_ID, "in", relationPaths).toArray();
        // 查询附件面板是否有引用
        DynamicObjectCollection attachmentPanelCollection = QueryServiceHelper.query(AttachmentPanelEntityNumber,
                F_ID_FILEID, filters);
        // Any panel row using one of these paths makes the file referenced.
        if (attachmentPanelCollection.size() >= 1) {
            return true;
        }

        // 查询附件是否有引用
        filters = new QFilter("url", "in", relationPaths).toArray();
        // Attachment-field records are matched on url against the same path set.
        Map<Object, DynamicObject> attachmentFieldMap = BusinessDataServiceHelper.loadFromCache("bd_attachment", filters);
        // 多个附件字段数据指向此文件时视为被引用
        if (attachmentFieldMap.size() > 1) {
            return true;
        }
        // With exactly one record, the file counts as referenced only if
        // AttachmentFieldServiceHelper lists a reference to it; with none the loop is skipped and
        // the result is false.
        for (Map.Entry<Object, DynamicObject> entry : attachmentFieldMap.entrySet()) {

            DynamicObject attachmentField = entry.getValue();
            Object pkValue = attachmentField.getPkValue();
            List<Map> refMapList = AttachmentFieldServiceHelper.getAttachmentRefList(pkValue);
            if (refMapList.isEmpty()) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every spelling under which the same file may be stored. It starts with getExtPaths
     * of path; with the attachment center enabled, matching bos_svc_attachment records add their
     * number and path, each in both spellings, and end the search. Otherwise the file-path mapping
     * table is searched.
     */
    private static Set<String> getRelationPaths(String path) {
        Set<String> relationPaths = new HashSet<>(4);
        List<String> extPaths = getExtPaths(path);
        relationPaths.addAll(extPaths);
        // When the center is enabled but nothing matched, the set still holds exactly two
        // spellings, so the mapping-table query below runs as well.
        boolean enableAttachmentCenter = AttachmentManageUtils.enableAttachmentCenter();
        if (enableAttachmentCenter) {
            Map<Object, DynamicObject> svcAttachments = BusinessDataServiceHelper.loadFromCache("bos_svc_attachment",
                    "id,number,path", new QFilter("number", "in", extPaths).or(new QFilter("path", "in", extPaths)).toArray());
            if (MapUtils.isNotEmpty(svcAttachments)) {
                for (DynamicObject value : svcAttachments.values()) {
                    String number = value.getString("number");
                    if (StringUtils.isNotBlank(number)) {
                        relationPaths.addAll(getExtPaths(number));
                    }
                    String realPath = value.getString("path");
                    if (StringUtils.isNotBlank(realPath)) {
                        relationPaths.addAll(getExtPaths(realPath));
                    }
                }
                return relationPaths;
            }
        }
        if (!enableAttachmentCenter || relationPaths.size() <= 2) {
            // getExtPaths always gives two spellings, each bound to its own placeholder.
            SqlParameter[] params = new SqlParameter[4];
            // Each spelling is bound to both columns, so a row matches when either its file id or
            // its path equals either spelling, e.g. "/a/b.txt" or "a/b.txt".
            String sql = "select ffileid,fpath from t_bas_filepathmapping where ffileid in (?,?) or fpath in (?,?)";
            for (int i = 0; i < 2; i++) {
                params[i] = new SqlParameter("ffileid", java.sql.Types.VARCHAR, extPaths.get(i));
                params[i + 2] = new SqlParameter("fpath", java.sql.Types.VARCHAR, extPaths.get(i));
            }
            // Each matching row adds both spellings of its path and of its file id to the set.
            DB.query(DBRoute.base, sql, params, rs -> {
                while (rs.next()) {
                    String fPath = rs.getString("fpath");
                    if (StringUtils.isNotBlank(fPath)) {
                        relationPaths.addAll(getExtPaths(fPath));
                    }
                    String fileId = rs.getString("ffileid");
                    if (StringUtils.isNotBlank(fileId)) {
                        relationPaths.addAll(getExtPaths(fileId));
                    }
                }
                return null;
            });
        }
        return relationPaths;
    }

    /**
     * Always returns two entries: path itself and path with its leading '/' toggled, e.g. "a"
     * gives ["a", "/a"] and "/a" gives ["/a", "a"]; only one slash is toggled, so "//a" gives
     * ["//a", "/a"].
     */
    private static List<String> getExtPaths(String path) {
        List<String> paths = new ArrayList<>(2);
        paths.add(path);
        if (path.startsWith(DIV)) {
            path = path.substring(1);
            paths.add(path);
        } else {
            path = DIV + path;
            paths.add(path);
        }
        return paths;
    }

    /**
     * Saves stored (non-temp) attachments of one panel for one bill: rows matched by uid are
     * updated, others created, and all are saved in the caller's transaction. URLs are kept as
     * given, nothing is copied from the temp cache and no notification is sent.
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        if (pkId != null)
            pkId = pkId instanceof String ? pkId : "" + pkId;
        Map<Object, Map<String, Object>> uidAttachs = new HashMap<>();
        // Attachments are keyed by uid; a repeated uid keeps only the last map.
        remappingBillAttachments(attachments, uidAttachs);
        Date today = new Date();
        ORM orm = ORM.create();
        DynamicObjectType entityType = (DynamicObjectType) orm.getDataEntityType(AttachmentPanelEntityNumber);

        DynamicObjectCollection dynColl = loadBillAttachments(orm, formId, pkId, uidAttachs.keySet());
        if (dynColl == null) {
            dynColl = new DynamicObjectCollection(entityType, null);
        } else if (!dynColl.isEmpty()) {
            // Each updated row's uid leaves uidAttachs, so only new uids reach
            // createNewAttachments.
            updateExistAttachments(dynColl, uidAttachs, attachKey, today);
        }
        if (!uidAttachs.isEmpty())
            createNewAttachments(orm, dynColl, entityType, uidAttachs, attachKey, formId, pkId, today);
        SaveServiceHelper.save(dynColl.toArray(new DynamicObject[0]));
    }

    /**
     * Creates rows for attachments given as stored files: url and size are written as given, the
     * current user is the creator, and fbillstatus is set to "1". Each map then receives its new
     * id, createdate (now) and the raw user name as creator.
     */
    private static void createNewAttachments(ORM orm, DynamicObjectCollection dynColl, DynamicObjectType entityType,
                                             Map<Object, Map<String, Object>> uidAttachs, String attachKey, String formId, Object pkId, Date today) {
        long[] ids = orm.genLongIds(entityType, uidAttachs.size());
        int i = 0;
        for (Entry<Object, Map<String, Object>> entry : uidAttachs.entrySet()) {
            Map<String, Object> attach = entry.getValue();
            DynamicObject dynamicObject = new DynamicObject(entityType);
            dynamicObject.set("id", ids[i]);
            dynamicObject.set(FNUMBER, attach.get("uid"));
            dynamicObject.set(F_BILL_TYPE, formId);
            dynamicObject.set(F_INTER_ID, pkId);
            Object lastModified = attach.get(LAST_MODIFIED);
            if (lastModified instanceof Date) {
                dynamicObject.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dynamicObject.set(F_MODIFY_TIME, new Date((Long) lastModified));
            } else {
                dynamicObject.set(F_MODIFY_TIME, today);
            }
            // A present uploadTime, in epoch milliseconds, is the create date; otherwise it is now.
            dynamicObject.set(FCREATETIME, attach.containsKey("uploadTime") ? new Date((Long) attach.get("uploadTime")) : today);
            String name = (String) attach.get("name");
            dynamicObject.set(FALIAS_FILE_NAME, name);
            dynamicObject.set(F_ATTACHMENT_NAME, name);
            dynamicObject.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            dynamicObject.set(FATTACHMENTSIZE, attach.get("size"));
            // No slash collapsing or temp copy happens here; the url is whatever the caller
            // passed.
            dynamicObject.set(F_FILE_ID, attach.get("url"));
            dynamicObject.set(FCREATEMEN, RequestContext.get().getUserId());
            dynamicObject.set(FATTACHMENT_PANEL, attachKey);
            dynamicObject.set("fbillstatus", "1");
            if (attach.containsKey(DESCRIPTION)) {
                dynamicObject.set(FDESCRIPTION, attach.get(DESCRIPTION));
            }
            dynColl.add(dynamicObject);
            // The id is written back so the caller can refer to the saved row.
            attach.put("id", ids[i]);
            attach.put(CREATE_DATE, today.getTime());
            attach.put(CREATOR, new LocaleString(RequestContext.get().getUserName()));
            i++;
        }
    }

    /**
     * Fills uidAttachs from the list; a repeated uid keeps only the last map.
     */
    private static void remappingBillAttachments(List<Map<String, Object>> attachments, Map<Object, Map<String, Object>> uidAttachs) {
        for (Map<String, Object> attach : attachments) {
            Object uid = attach.get("uid");
            uidAttachs.put(uid, attach);
        }
    }

    /**
     * Overwrites modify time, names, extension, size, file path and panel key of rows found for
     * these uids, and sets fbillstatus "1"; the row's uid leaves uidAttachs so no duplicate is
     * created.
     */
    private static void updateExistAttachments(DynamicObjectCollection dynColl, Map<Object, Map<String, Object>> uidAttachs, String attachKey, Date today) {
        for (DynamicObject dyn : dynColl) {
            // Rows were loaded by these uids, so remove finds the map for each one.
            Map<String, Object> attach = uidAttachs.remove(dyn.get(FNUMBER));
            Object lastModified = attach.get(LAST_MODIFIED);
            if (lastModified instanceof Date) {
                dyn.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dyn.set(F_MODIFY_TIME, new Date((Long) lastModified));
            } else {
                dyn.set(F_MODIFY_TIME, today);
            }
            String name = (String) attach.get("name");
            dyn.set(FALIAS_FILE_NAME, name);
            dyn.set(F_ATTACHMENT_NAME, name);
            dyn.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            dyn.set(FATTACHMENTSIZE, attach.get("size"));
            dyn.set(F_FILE_ID, attach.get("url"));
            dyn.set(FATTACHMENT_PANEL, attachKey);
            dyn.set("fbillstatus", "1");
        }
    }

    /**
     * Same flow as upload, but rows are tied to a page id through FTEMPPAGEID and get no bill pk,
     * and the caller's transaction is used.
     */
    public static void uploadTemp(String formId, String pageId, String attachKey, List<Map<String, Object>> attachments) {
        Map<Object, Map<String, Object>> uidAttachs = new HashMap<>();
        remappingBillAttachments(attachments, uidAttachs);
        Date today = new Date();
        ORM orm = ORM.create();
        DynamicObjectType entityType = (DynamicObjectType) orm.getDataEntityType(AttachmentPanelEntityNumber);
        DynamicObjectCollection dynColl = loadTempBillAttachments(orm, formId, pageId, uidAttachs.keySet());
        if (dynColl == null) {
            dynColl = new DynamicObjectCollection(entityType, null);
        } else if (!dynColl.isEmpty()) {
            updateExistTempAttachments(dynColl, uidAttachs, attachKey, pageId, today);
        }
        if (!uidAttachs.isEmpty())
            createNewTempAttachments(orm, dynColl, entityType, uidAttachs, attachKey, pageId, formId, today);
        SaveServiceHelper.save(dynColl.toArray(new DynamicObject[0]));
    }

    /**
     * Creates page-scoped rows; the create time is always today, ignoring any uploadTime, and the
     * map receives createdate and creator but no id.
     */
    private static void createNewTempAttachments(ORM orm, DynamicObjectCollection dynColl, DynamicObjectType entityType,
                                                 Map<Object, Map<String, Object>> uidAttachs, String attachKey, String pageId, String formId, Date today) {
        long[] ids = orm.genLongIds(entityType, uidAttachs.size());
        int i = 0;
        for (Entry<Object, Map<String, Object>> entry : uidAttachs.entrySet()) {
            Map<String, Object> attach = entry.getValue();
            DynamicObject dynamicObject = new DynamicObject(entityType);
            dynamicObject.set("id", ids[i]);
            dynamicObject.set(FNUMBER, attach.get("uid"));
            dynamicObject.set(F_BILL_TYPE, formId);
            Object lastModified = attach.get(LAST_MODIFIED);
            if (lastModified instanceof Date) {
                dynamicObject.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dynamicObject.set(F_MODIFY_TIME, new Date((Long) lastModified));
            } else {
                dynamicObject.set(F_MODIFY_TIME, today);
            }
            dynamicObject.set(FCREATETIME, today);
            String name = (String) attach.get("name");
            dynamicObject.set(FALIAS_FILE_NAME, name);
            dynamicObject.set(F_ATTACHMENT_NAME, name);
            dynamicObject.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            dynamicObject.set(FATTACHMENTSIZE, attach.get("size"));
            dynamicObject.set(F_FILE_ID, attach.get("url"));
            // The current user id must be numeric text, or parseLong throws NumberFormatException.
            dynamicObject.set(FCREATEMEN, Long.parseLong(RequestContext.get().getUserId()));
            dynamicObject.set("FTEMPPAGEID", pageId);
            dynamicObject.set(FATTACHMENT_PANEL, attachKey);
            if (attach.containsKey(DESCRIPTION)) {
                dynamicObject.set(FDESCRIPTION, attach.get(DESCRIPTION));
            }
            dynColl.add(dynamicObject);
            attach.put(CREATE_DATE, today.getTime());
            attach.put(CREATOR, new LocaleString(RequestContext.get().getUserName()));
            i++;
        }
    }

    /**
     * Refreshes rows found for the page and uids; a lastModified that is neither a Date nor a Long
     * uses the current time, and the row's uid leaves uidAttachs.
     */
    private static void updateExistTempAttachments(DynamicObjectCollection dynColl, Map<Object, Map<String, Object>> uidAttachs, String attachKey, String pageId, Date today) {
        for (DynamicObject dyn : dynColl) {
            Map<String, Object> attach = uidAttachs.remove(dyn.get(FNUMBER));
            Object lastModified = attach.get(LAST_MODIFIED);
            if (lastModified instanceof Date) {
                dyn.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dyn.set(F_MODIFY_TIME, new Date((Long) lastModified));
            } else {
                dyn.set(F_MODIFY_TIME, new Date());
            }
            String name = (String) attach.get("name");
            dyn.set(FALIAS_FILE_NAME, name);
            dyn.set(F_ATTACHMENT_NAME, name);
            dyn.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            dyn.set(FATTACHMENTSIZE, attach.get("size"));
            dyn.set(F_FILE_ID, attach.get("url"));
            dyn.set("FTEMPPAGEID", pageId);
            dyn.set(FATTACHMENT_PANEL, attachKey);
        }
    }

    /**
     * Loads rows of the form and page whose FNUMBER is among uids.
     */
    private static DynamicObjectCollection loadTempBillAttachments(ORM orm, String formId, String pageId, Set<Object> uids) {
        QFilter[] filters = {
                new QFilter(FNUMBER, "in", uids),
                new QFilter("FTEMPPAGEID", "=", pageId),
                new QFilter(F_BILL_TYPE, "=", formId)
        };
        return orm.getByFilter(AttachmentPanelEntityNumber, filters);
    }

    /**
     * Moves rows saved against a page onto a bill and copies their temp files into the file
     * service. Rows matching the page or the bill for the form are loaded, rows without a bill pk
     * get pkId and lose their page id, and each file is uploaded under
     * "/public/attachment/<account>/<form>/<uuid>/<name>" before its temp entry is removed.
     */
    @Deprecated
    public static DynamicObjectCollection saveTempAttachments(String formId, String pageId, Object pkId) {
        if (pkId != null)
            pkId = pkId instanceof String ? pkId : "" + pkId;

        ORM orm = ORM.create();
        // The page filter and the bill filter are joined with or, so rows already saved for the
        // bill are loaded too.
        QFilter[] filters = {
                new QFilter("FTEMPPAGEID", "=", pageId).or(new QFilter(F_INTER_ID, "=", pkId)),
                new QFilter(F_BILL_TYPE, "=", formId)
        };
        DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters);
        if (dynColl == null || dynColl.isEmpty()) {
            return dynColl;
        }

        log.info("......saveTempAttachments @Deprecated  filter-> (FTEMPPAGEID=" + pageId + " or pkId=" + pkId + "), FBillType=" + formId);

        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = null;
        String accountId = CacheKeyUtil.getAcctId();
        FileItemExt fileItem = null;
        List<DynamicObject> updateAttachs = new ArrayList<>(dynColl.size());
        for (DynamicObject dyn : dynColl) {
            if (StringUtils.isBlank((String) dyn.get(F_INTER_ID))) {
                dyn.set(F_INTER_ID, pkId);
                dyn.set("FTEMPPAGEID", null);
            }
            String tempUrl = (String) dyn.get("FFILEID");
            // Paths containing "/public/attachment/" or "/eas/attachment/" are treated as already
            // stored and skipped.
            if (tempUrl.contains("/public/attachment/") ||
                    tempUrl.contains("/eas/attachment/"))
                continue;

            if (tempFileCache == null) {
                tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            }

            String attachmentName = (String) dyn.get(F_ATTACHMENT_NAME);
            // A random UUID folder keeps files of the same name apart, e.g.
            // "/public/attachment/<account>/<form>/<uuid>/a.txt".
            String path = "/public/attachment/" + accountId + "/" + formId + "/" + UUID.randomUUID() + "/" + attachmentName;
            String url = null;
            if (tempFileCache != null) {
                fileItem = new FileItemExt(attachmentName, path, tempFileCache.getInputStream(tempUrl));
                fileItem.setSource(FileSource.ATTACHMENT_PANEL);
                fileItem.setComputeDigest(true);
                url = service.upload(fileItem);
                // The temp entry is removed right after uploading, before the row update below is
                // saved.
                tempFileCache.remove(tempUrl);
            }

            if (StringUtils.isNotBlank(url)) {
                dyn.set("ffileid", url);
            }
            updateAttachs.add(dyn);
        }
        if (!updateAttachs.isEmpty()) {
            orm.update(updateAttachs);
        }

        return dynColl;
    }

    /**
     * Same move as the deprecated overload without a form filter: rows of the page or the bill are
     * loaded, rows without a bill pk take pkId, and temp files are uploaded under
     * "/public/attachment/<account>/<page>/<uuid>/<name>". All loaded rows, copied or not, are
     * saved at the end.
     */
    @KSMethod
    public static DynamicObject[] saveTempAttachments(String pageId, Object pkId) {
        if (pkId != null) {
            pkId = pkId instanceof String ? pkId : "" + pkId;
        }

        QFilter[] filters = {new QFilter("FTEMPPAGEID", "=", pageId).or(new QFilter(F_INTER_ID, "=", pkId))};
        DynamicObject[] dynColl = BusinessDataServiceHelper.load(AttachmentPanelEntityNumber, "finterid,ftemppageid,ffileid,fattachmentname,fextname", filters);

        if (dynColl == null || dynColl.length <= 0) {
            return dynColl;
        }

        log.info("......saveTempAttachments  filter-> (FTEMPPAGEID=" + pageId + " or pkId=" + pkId + ")");

        for (int i = 0; i < dynColl.length; i++) {
            if (StringUtils.isBlank((String) dynColl[i].get(F_INTER_ID))) {
                dynColl[i].set(F_INTER_ID, pkId);
                dynColl[i].set("FTEMPPAGEID", null);
            }
            String uuid = UUID.randomUUID().toString();
            FileService service = FileServiceFactory.getAttachmentFileService();
            String tempUrl = (String) dynColl[i].get("FFILEID");
            String attachmentName = (String) dynColl[i].get(F_ATTACHMENT_NAME);
            String accountId = CacheKeyUtil.getAcctId();

            String filetype = (String) dynColl[i].get("FEXTNAME");
            String path = "/public/attachment/" + accountId + "/" + pageId + "/" + uuid + "/" + attachmentName;

            FileItemExt fileItem = null;
            TempFileCache tempFileCache = null;
            // Only paths outside the two stored-file areas are read from the temp cache and
            // uploaded.
            if (!tempUrl.contains("/public/attachment/") &&
                    !tempUrl.contains("/eas/attachment/")) {
                tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                fileItem = new FileItemExt(attachmentName, path, tempFileCache.getInputStream(tempUrl));
                fileItem.setSource(FileSource.ATTACHMENT_PANEL);
                fileItem.setComputeDigest(true);
            }

            if (fileItem != null) {
                // The temp entry is removed only after the upload call returns; a blank returned
                // path leaves the row's path unchanged.
                String url = service.upload(fileItem);
                if (tempFileCache != null)
                    tempFileCache.remove(tempUrl);
                if (StringUtils.isNotBlank(url)) {
                    dynColl[i].set("ffileid", url);
                }
            }
        }

        SaveServiceHelper.save(dynColl);
        return dynColl;
    }

    /**
     * Deletes the page-scoped row at once, on the caller's thread; the temp file itself is not
     * touched.
     */
    public static void removeTemp(String formId, String pageId, Object fileUid) {
        ORM orm = ORM.create();
        QFilter[] filters = {
                new QFilter(FNUMBER, "=", fileUid),
                new QFilter("FTEMPPAGEID", "=", pageId),
                new QFilter(F_BILL_TYPE, "=", formId)
        };
        orm.delete(AttachmentPanelEntityNumber, filters);
    }

    /**
     * Returns, per panel key, the encrypted full URLs of a bill's attachments joined by commas,
     * e.g. two files in panel "p" give "url1,url2". A null or empty pk throws
     * IllegalArgumentException. Unlike getAttachments, the stored path is encoded as is, version
     * suffix included.
     */
    @KSMethod
    public static Map<String, String> getAttachmentsForApi(String formId, Object pkObj) {
        String pkId = null;
        if (pkObj != null)
            pkId = pkObj.toString();
        if (StringUtils.isEmpty(pkId)) {
            throw new IllegalArgumentException("pkId");
        }
        Map<String, String> ret = new HashMap<String, String>(16);
        ORM orm = ORM.create();
        QFilter[] filters = {
                new QFilter(F_INTER_ID, "=", pkId), new QFilter(F_BILL_TYPE, "=", formId)
        };
        // Ordering by panel key keeps each panel's rows together; the map's own order is that of a
        // HashMap.
        DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters, FATTACHMENT_PANEL + " ASC");
        if ((dynColl != null) && (!dynColl.isEmpty())) {
            for (DynamicObject obj : dynColl) {
                String panel = obj.getString(FATTACHMENT_PANEL);
                String url = null;
                try {
                    url = getEncreptURL(UrlService.getAttachmentFullUrl(URLEncoder.encode(String.valueOf(obj.get(F_FILE_ID)), UTF_8)));
                } catch (UnsupportedEncodingException e) {
                    log.error(e);
                }
                // A second file in a panel is appended after a comma to the text already stored.
                String panelStr = ret.get(panel);
                if (null != panelStr) {
                    url = ret.get(panel) + "," + url;
                }
                ret.put(panel, url);
            }
        }
        return ret;
    }

    /**
     * @return key = passed in pkIds
     */
    public static Set<Object> filterExistAttachmentByExport(String formId, Set<Object> pkIds) {
        // Maps each pk's text to its text; a null pk maps from key null to "". The query then
        // matches rows on these texts.
        Map<String, String> pks = new HashMap<>(16);
        for (Object pk : pkIds) {
            String key = (pk != null) && !(pk instanceof String) ? "" + pk : (String) pk;
            String value = null == pk ? "" : pk.toString();
            pks.put(key, value);
        }
        QFilter[] filters = {
                new QFilter(F_INTER_ID, "in", pks.values()), new QFilter(F_BILL_TYPE, "=", formId)
        };
        // Returns the text form of each pk with at least one row for the form, e.g. pks {100L,
        // 200L} with rows only for "100" give {"100"}.
        DynamicObjectCollection coll = QueryServiceHelper.query(AttachmentPanelEntityNumber, F_INTER_ID, filters);
        Set<Object> retData = new HashSet<>();
        for (DynamicObject obj : coll) {
            Object key = pks.get(obj.getString(F_INTER_ID));
            if (retData.contains(key)) {
                continue;
            }
            retData.add(key);
        }
        return retData;
    }

    /**
     * Lists one bill's rows for export, ordered by uid, with the stored path as "url" and no
     * encoding or encryption. A blank or null pk gives an empty list without querying.
     */
    @KSMethod
    public static List<Map<String, Object>> getAttachmentsByExport(String formId, Object pkId) {
        if (pkId != null)
            pkId = pkId instanceof String ? pkId : "" + pkId;

        List<Map<String, Object>> data = new ArrayList<>();
        if (StringUtils.isBlank(pkId) || ((pkId instanceof Long) && ((Long) pkId == 0)))
            return data;

        ORM orm = ORM.create();
        QFilter[] filters = {
                new QFilter(F_INTER_ID, "=", pkId),
                new QFilter(F_BILL_TYPE, "=", formId)
        };
        DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters, FNUMBER_ASC);
        if (dynColl == null || dynColl.isEmpty()) {
            return data;
        }

        for (DynamicObject obj : dynColl) {
            Map<String, Object> map = new HashMap<>();
            map.put(LAST_MODIFIED, obj.get(F_MODIFY_TIME));
            map.put("name", obj.get(F_ATTACHMENT_NAME));
            map.put("size", Long.parseLong((String) obj.get(FATTACHMENTSIZE)));
            map.put("uid", obj.get(FNUMBER));
            map.put("url", obj.get(F_FILE_ID));
            map.put("type", obj.get(F_EXT_NAME));
            map.put(DESCRIPTION, obj.get(FDESCRIPTION));
            map.put(STATUS, SUCCESS);
            Object attachmentKey = obj.get(FATTACHMENT_PANEL);
            map.put(FATTACHMENT_PANEL, attachmentKey);
            Timestamp createdate = (Timestamp) obj.get(FCREATETIME);
            if (createdate != null)
                map.put(CREATE_DATE, createdate.getTime());
            DynamicObject creator = (DynamicObject) obj.get(FCREATEMEN);
            if (creator != null)
                map.put(CREATOR, creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
            data.add(map);
        }
        return data;
    }

    /**
     * Lists one panel's rows for several bills for export, grouped by bill pk text. The order
     * follows the panel's drag setting read from form metadata, and URLs are the raw stored paths.
     */
    @KSMethod
    public static Map<String, List<Map<String, Object>>> getAttachmentsByExport(String formId, Object[] pkIds, String attachKey) {
        List<String> attachBillPks = rebuildBillPkIds(pkIds);
        Map<String, List<Map<String, Object>>> datas = new HashMap<>();
        if (!attachBillPks.isEmpty()) {
            ORM orm = ORM.create();
            QFilter[] filters = {
                    new QFilter(F_INTER_ID, "in", attachBillPks),
                    new QFilter(F_BILL_TYPE, "=", formId),
                    new QFilter(FATTACHMENT_PANEL, "=", attachKey)
            };
            // Unlike getAttachments, the ordering choice comes from the form metadata rather than
            // from the caller.
            boolean dragAtm = isDragAtm(formId, attachKey);
            DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters, dragAtm ? FDRAGSEQ_ASC : FNUMBER_ASC);

            if (dynColl != null && !dynColl.isEmpty()) {
                for (DynamicObject obj : dynColl) {
                    Map<String, Object> map = new HashMap<>();
                    String billPkId = obj.getString(F_INTER_ID);
                    map.put(LAST_MODIFIED, obj.get(F_MODIFY_TIME));
                    map.put("name", obj.get(F_ATTACHMENT_NAME));
                    map.put("size", Long.parseLong((String) obj.get(FATTACHMENTSIZE)));
                    map.put("uid", obj.get(FNUMBER));
                    map.put("url", obj.get(F_FILE_ID));
                    map.put("type", obj.get(F_EXT_NAME));
                    map.put(DESCRIPTION, obj.get(FDESCRIPTION));
                    map.put(STATUS, SUCCESS);
                    Object attachmentKey = obj.get(FATTACHMENT_PANEL);
                    map.put(FATTACHMENT_PANEL, attachmentKey);
                    map.put(BILL_PK_ID, billPkId);
                    Timestamp createdate = (Timestamp) obj.get(FCREATETIME);
                    if (createdate != null)
                        map.put(CREATE_DATE, createdate.getTime());
                    DynamicObject creator = (DynamicObject) obj.get(FCREATEMEN);
                    if (creator != null)
                        map.put(CREATOR, creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
                    datas.computeIfAbsent(billPkId, k -> new ArrayList<>()).add(map);
                }
            }
        }
        return datas;
    }


    /**
     * Lists a page's temp rows for one panel with encrypted URLs, ordered by uid. createtimestr
     * gives the create time in the current user's time zone format; rows with a blank panel key
     * are backfilled and saved in one update.
     */
    public static List<Map<String, Object>> getTempAttachments(String formId, String pageId, String attachKey) {
        List<Map<String, Object>> data = new ArrayList<>();
        ORM orm = ORM.create();
        QFilter[] filters = {
                new QFilter("FTEMPPAGEID", "=", pageId),
                new QFilter(F_BILL_TYPE, "=", formId),
                new QFilter(FATTACHMENT_PANEL, "=", attachKey)
        };
        DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters, FNUMBER_ASC);
        if (dynColl != null && !dynColl.isEmpty()) {
            List<DynamicObject> upd = new ArrayList<>();
            for (DynamicObject obj : dynColl) {
                Map<String, Object> map = new HashMap<>();
                map.put(LAST_MODIFIED, obj.get(F_MODIFY_TIME));
                map.put("name", obj.get(F_ATTACHMENT_NAME));
                map.put("size", Long.parseLong((String) obj.get(FATTACHMENTSIZE)));
                map.put("uid", obj.get(FNUMBER));
                try {
                    map.put("url", getEncreptURL(UrlService.getAttachmentFullUrl(URLEncoder.encode(String.valueOf(obj.get(F_FILE_ID)), UTF_8))));
                } catch (UnsupportedEncodingException e) {
                    log.error(e);
                }
                map.put(DESCRIPTION, obj.get(FDESCRIPTION));
                map.put(STATUS, SUCCESS);
                Timestamp createdate = (Timestamp) obj.get(FCREATETIME);
                if (createdate != null) {
                    map.put(CREATE_DATE, createdate.getTime());
                    // The create time is formatted with the date-time format for the user's time
                    // zone, next to the raw epoch milliseconds in createdate.
                    String createTimeStr = KDDateFormatUtils.getDateTimeFormat(KDDateUtils.getUserTimeZone()).format(new Date(createdate.getTime()));
                    map.put("createtimestr", createTimeStr);
                }
                DynamicObject creator = (DynamicObject) obj.get(FCREATEMEN);
                if (creator != null)
                    map.put(CREATOR, creator.get(((BasedataEntityType) creator.getDataEntityType()).getNameProperty()));
                Object attachmentKey = obj.get(FATTACHMENT_PANEL);
                if (StringUtils.isBlank(attachmentKey)) {
                    obj.set(FATTACHMENT_PANEL, attachKey);
                    upd.add(obj);
                }
                map.put(FATTACHMENT_PANEL, attachKey);
                data.add(map);
            }
            if (!upd.isEmpty()) {
                orm.update(upd);
            }
        }
        return data;
    }

    /**
     * Sets the description of the row found by uid.
     */
    public static void mark(String uid, String description) {
        mark(uid, description, null);
    }

    /**
     * Sets the display name of the row found by uid.
     */
    public static void rename(String uid, String name) {
        rename(uid, name, null);
    }

    /**
     * Updates the description of one row. A blank attPkId selects by uid, otherwise by id; attPkId
     * must be numeric text or parseLong throws. No match is a no-op, and when several rows share
     * the uid only the first found is changed.
     */
    public static void mark(String uid, String description, String attPkId) {
        ORM orm = ORM.create();
        QFilter[] filters;
        if (StringUtils.isBlank(attPkId)) {
            filters = new QFilter[]{
                    new QFilter("fnumber", "=", uid)
            };
        } else {
            Long pkId = Long.parseLong(attPkId);
            filters = new QFilter[]{
                    new QFilter("id", "=", pkId)
            };
        }
        DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters);
        if (dynColl == null || dynColl.isEmpty())
            return;
        DynamicObject dyn = dynColl.get(0);
        dyn.set(FDESCRIPTION, description);
        orm.update(dyn);
    }

    /**
     * Updates the displayed attachment name only; alias name and extension stay as they were. Row
     * selection, no-match and multiple-match behavior are those of mark.
     */
    public static void rename(String uid, String name, String attPkId) {
        ORM orm = ORM.create();
        QFilter[] filters;
        if (StringUtils.isBlank(attPkId)) {
            filters = new QFilter[]{
                    new QFilter("fnumber", "=", uid)
            };
        } else {
            Long pkId = Long.parseLong(attPkId);
            filters = new QFilter[]{
                    new QFilter("id", "=", pkId)
            };
        }
        DynamicObjectCollection dynColl = orm.getByFilter(AttachmentPanelEntityNumber, filters);
        if (dynColl == null || dynColl.isEmpty())
            return;
        DynamicObject dyn = dynColl.get(0);
        dyn.set(F_ATTACHMENT_NAME, name);
        orm.update(dyn);
    }

    /**
     * Writes drag positions for rows given as maps with "attPkId" and "dragseq". Only entries
     * whose attPkId is a Long and dragseq an Integer count, e.g. attPkId 5 as an Integer is
     * skipped while 5L is kept; a repeated attPkId keeps the last value. Rows not found are
     * ignored.
     */
    public static void saveDragSeq(List<Map<String, Object>> data) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        Map<Long, Integer> dragSeqByAttPkId = new HashMap<>(data.size());
        for (Map<String, Object> datum : data) {
            if (datum.get("attPkId") == null || !(datum.get("attPkId") instanceof Long)) {
                continue;
            }
            if (datum.get(DRAGSEQ) == null || !(datum.get(DRAGSEQ) instanceof Integer)) {
                continue;
            }
            dragSeqByAttPkId.put((Long) datum.get("attPkId"), (Integer) datum.get(DRAGSEQ));
        }
        if (MapUtils.isEmpty(dragSeqByAttPkId)) {
            return;
        }
        Long[] pks = dragSeqByAttPkId.keySet().toArray(new Long[0]);
        QFilter qFilter = new QFilter("id", "in", pks);
        // Only id and dragseq are loaded, and those rows are written back through
        // SaveServiceHelper.update.
        Map<Object, DynamicObject> toUpdateDynMap = BusinessDataServiceHelper.loadFromCache(AttachmentPanelEntityNumber, "id," +
                DRAGSEQ, new QFilter[]{qFilter});
        toUpdateDynMap.forEach((k, v) -> {
            Integer dragSeq = dragSeqByAttPkId.get(k);
            v.set(DRAGSEQ, dragSeq);
        });
        DynamicObject[] toUpdateDynArr = toUpdateDynMap.values().toArray(new DynamicObject[0]);
        SaveServiceHelper.update(toUpdateDynArr);
    }


    /**
     * Loads the panel row whose FNUMBER equals uid from the cache, or null when there is none.
     */
    public static DynamicObject getAttCreatorByUID(String uid) {
        QFilter[] filters = {
                new QFilter(FNUMBER, "=", uid)
        };
        return BusinessDataServiceHelper.loadSingleFromCache(AttachmentPanelEntityNumber, filters);
    }

    /**
     * Returns an empty AttachmentDto when no row has this pk; otherwise copies pk, create time,
     * name, size, creator id ("" when missing) and file path.
     */
    public static AttachmentDto getAttachmentInfoByAttPk(Object pkId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, AttachmentPanelEntityNumber);
        if (dynamicObject == null) {
            return new AttachmentDto();
        }
        AttachmentDto attachmentDto = new AttachmentDto();
        attachmentDto.setAttPk(pkId);
        attachmentDto.setAttachmentType(AttachmentType.attachmentpanel);
        attachmentDto.setCreateTime(dynamicObject.getDate(FCREATETIME));
        attachmentDto.setFilename(dynamicObject.getString("fattachmentname"));
        // The size column is read as an int.
        attachmentDto.setSize(dynamicObject.getInt("fattachmentsize"));
        Object userId = dynamicObject.get("FCREATEMEN_id");
        attachmentDto.setCreateUserId(null == userId ? "" : userId.toString());
        attachmentDto.setResourcePath(dynamicObject.getString(F_FILE_ID));
        return attachmentDto;
    }

    /**
     * Makes a uid such as "rc-upload-123456" from a newly generated long id.
     */
    public static String generateUid() {
        return "rc-upload-" + ID.genLongId();
    }

    /**
     * Builds a one-time download link for an attachment. path, entityNum and pkId are required, or
     * a KDException is thrown; temp paths are handled by genTempCustomAttachUrl. Otherwise the
     * param's path is replaced by the real path before PermissionParam makes the customAttachId,
     * so the caller's object is changed.
     */
    public static String genCustomAttachUrl(DisposableUrlParam disposableUrlParam) {
        String path = disposableUrlParam.getPath();
        String entityNum = disposableUrlParam.getEntityNum();
        Object pkId = disposableUrlParam.getPkId();
        String permItem = disposableUrlParam.getPermItem();
        log.info("kd.bos.servicehelper.AttachmentServiceHelper.genCustomAttachUrl --- " +
                "params --- path = " + path + "，entityNum = " + entityNum + "，pkId = " + pkId + "，permItem = " + permItem);
        if (StringUtils.isBlank(path) || StringUtils.isBlank(entityNum) || StringUtils.isBlank(pkId)) {
            throw new KDException(new ErrorCode("params can not be null!", ResManager.loadKDString("缺少一次性链接参数！", "AttachmentFieldServiceHelper_1", BOS_SVC_METADATA, new Object[0])));
        }
        //临时文件
        if (path.contains(CONFIG_KEY)) {
            return genTempCustomAttachUrl(disposableUrlParam);
        }
        disposableUrlParam.setPath(FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path));
        String customAttachId = PermissionParam.genCustomAttacId(disposableUrlParam);
        // The link has the form "<domain context>/attachment/download.do?customAttachId=<id>".
        return UrlService.getDomainContextUrl() + "/attachment/download.do?customAttachId=" + customAttachId;
    }

    /**
     * For a temp path, records in the distributed cache the id's state and its bill context, and
     * returns the path unchanged. The path must be an absolute URL with an "id" query parameter,
     * or a KDException is thrown.
     */
    private static String genTempCustomAttachUrl(DisposableUrlParam disposableUrlParam) {
        Map<String, String> paramMap = parseURLParams(disposableUrlParam.getPath());
        if (!paramMap.containsKey("id")) {
            throw new KDException(new ErrorCode("error path!", ResManager.loadKDString("临时文件路径格式错误，缺少id参数！", "AttachmentFieldServiceHelper_2", BOS_SVC_METADATA, new Object[0])));
        }
        String tempFileId = paramMap.get("id");
        // Stores "false" under the id's state key, with a timeout argument of 7200.
        redisCache.put(IS_LOSE_EFFICACY + tempFileId, "false", 7200);
        Map<String, Object> refEntityMap = new HashMap<>(2);
        refEntityMap.put("entityNum", disposableUrlParam.getEntityNum());
        refEntityMap.put(BILL_PK_ID, disposableUrlParam.getPkId());
        refEntityMap.put("permissionItemId", disposableUrlParam.getPermItem());
        // Stores entity number, bill pk and permission item as JSON under "TempFileCheckId:" plus
        // the id, with the same timeout argument.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 7200);
        return disposableUrlParam.getPath();
    }

    /**
     * Parses the query of url into a map, e.g. "x/download.do?configKey=k&id=7" gives
     * {configKey=k, id=7}. Values are not URL-decoded. A url with no '?' or a pair with no '='
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> parseUrl(String url) {
        String[] parseStr = url.split("\\?");
        // Only the text between the first and second '?' is parsed; anything after a second '?' is
        // ignored.
        String[] pairs = parseStr[1].split("&");
        Map<String, String> params = new HashMap<>(pairs.length);
        for (String pair : pairs) {
            String[] p = pair.split("=");
            // Each pair is split on every '=', so only the part before a second '=' is kept, e.g.
            // "a=b=c" gives a=b.
            params.put(p[0], p[1]);
        }
        return params;
    }

    /**
     * 解析URL里面的参数
     */
    private static Map<String, String> parseURLParams(String urlString) {
        // Parses an absolute URL's query into a map, splitting each pair at its first '=', so
        // "id=a=b&x=1" gives {id=a=b, x=1}. A URL with no query gives an empty map.
        Map<String, String> params = new HashMap<String, String>();
        try {
            // java.net.URL requires an absolute URL with a known protocol; a relative path fails
            // here.
            URL url = new URL(urlString);
            String query = url.getQuery();
            if (query != null) {
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    // A pair without '=' gives idx -1, and substring then throws; like a bad URL,
                    // that becomes the KDException below.
                    int idx = pair.indexOf("=");
                    String key = pair.substring(0, idx);
                    String value = pair.substring(idx + 1);
                    params.put(key, value);
                }
            }
            return params;
        }catch (Exception e){
            // Every parse failure is logged and reported as one localized "url format"
            // KDException.
            log.error("kd.bos.servicehelper.AttachmentServiceHelper.parseURLParams",e);
            throw new KDException(new ErrorCode("parse error!",
                    ResManager.loadKDString("url格式有误，请检查url格式是否符合规范！", "AttachmentFieldServiceHelper_3", BOS_SVC_METADATA, new Object[0])));
        }
    }
}
