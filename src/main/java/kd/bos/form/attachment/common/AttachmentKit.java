/*
 * Helpers for attachment controls: they run the before-upload listeners and cancel rejected files
 * on the client, work out the entity, app and bill id used for permission checks, answer preview
 * and download permission queries, cache temp-file details for later preview or download, gather
 * preview-related system parameters, and fetch a URL's content into memory. The permission helpers
 * share one rule: when the current form is one of two upload wrapper forms, the entity, app and
 * bill id come from the show parameter's custom params, not from the form's own data.
 * cacheTempFileParam and permissionQuery both go through getPermissionBillPkId, so unsaved data is
 * checked with bill id 0. The parameter helpers read the system parameter services on each call
 * and keep no state of their own.
 */
package kd.bos.form.attachment.common;

import com.google.common.primitives.Ints;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.web.actions.utils.FilePremissionUtil;

import org.apache.commons.io.IOUtils;

public class AttachmentKit {
	/**
	 * Shared distributed cache; cacheTempFileParam stores the permission context here under
	 * "TempFileCheckId:" plus the temp file id.
	 */
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",new DistributeCacheHAPolicy(true, true));
	/**
	 * Separate cache region that holds the whole attachment map as JSON under "FileInfo:" plus the
	 * temp file id. It is written together with the entry above.
	 */
	private static DistributeSessionlessCache fileInfoRedisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("FILEINFO",new DistributeCacheHAPolicy(true, true));
	final static private String ATT_UID = "uid";
	final static private String ATT_STATUS = "status";
	final static private String ATT_SUCCESS = "success";
	final static private String ATT_URL = "url";
	final static private String ENTITY_NUM = "entityNum";
	final static private String BILL_PK_ID = "billPkId";
	final static private String BOS_SVC_METADATA = "bos-svc-metadata";
	/**
	 * These two form ids mark views whose own data entity only carries the attachments. For them
	 * the permission entity number, app id and bill id are read from custom params of the show
	 * parameter.
	 */
	final static private String ATT_ENTRYGRID_UPLOADVIEW_FORMID = "bos_entryattach_upload";
	final static private String ATT_FIELD_MOB = "bos_mobtb_attfield_upload";
	final static private String LOG_APPID = "logAppId";
	final static private String LOG_ENTITY_NUM = "logEntityNum";

    private static Log log = LogFactory.getLog(AttachmentKit.class);

    /**
     * 触发上传附件前事件
     *
     * @param key
     * @param evt
     * @param beforeUploadListeners
     * @param clientViewProxy
     */
    @Deprecated
    public static void fireBeforeUpload(String key, BeforeAttachmentUploadEvent evt,
                                        List<BeforeAttachmentUploadListener> beforeUploadListeners, IClientViewProxy clientViewProxy) {

        // Listeners run in list order on the same event object, so a later listener sees the
        // cancel flag and message set by earlier ones.
        for (BeforeAttachmentUploadListener l : beforeUploadListeners) {
            /** 将消息事件作为参数传递给消息监听者的相应方法 **/
            l.beforeAttachmentUpload(evt);
        }

        //监听实现的业务逻辑部分
        List<String> cancelList = new ArrayList<>();
        //未选择取消不做处理
        if (!evt.isCancel()) {
            // Nothing is sent to the client unless some listener set cancel.
            return;
        }

        List<Map<String, Object>> sourceAttachments = evt.getSourceAttachments();
        List<Map<String, Object>> cancelAttachments = evt.getCancelAttachments();
        // Keeps only uids that are Strings and appear in both lists, e.g. sources a,b,c with
        // cancels b,x give [b]. A uid repeated among the sources is added once per repeat. If
        // cancel is set but no uid matches, an empty list is still sent.
        for (Map<String, Object> cancelAttachment : cancelAttachments) {
            for (Map<String, Object> sourceAttachment : sourceAttachments) {
                Object sourceUid = sourceAttachment.get(ATT_UID);
                if (sourceUid instanceof String && sourceUid.equals(cancelAttachment.get(ATT_UID))) {
                    cancelList.add((String) sourceUid);
                }
            }
        }

        //取消这些uid的上传
        clientViewProxy.invokeControlMethod(key, "cancelUploadAttachment", new Object[]{cancelList});

    }

    /**
     * 触发上传附件前事件
     *
     * @param key
     * @param evt
     * @param beforeUploadListeners
     * @param clientViewProxy
     */
    public static void fireBeforeUpload(String key, BeforeAttachmentUploadEvent evt,
                                        List<BeforeAttachmentUploadListener> beforeUploadListeners, IClientViewProxy clientViewProxy, IFormView view) {

        // Listener dispatch and client cancellation are left to the overload above, which returns
        // nothing, so the cancel flag is checked again here before the tip is shown.
        fireBeforeUpload(key, evt, beforeUploadListeners, clientViewProxy);

        //未选择取消不做处理
        if (!evt.isCancel()) {
            return;
        }

        // A non-blank message from the listeners replaces the default localized text, and the tip
        // is shown with 3000 as its duration.
        String cancelMsg = ResManager.loadKDString("系统不允许上传该文件，请联系管理员处理。", "AttachmentPanel_1", BOS_SVC_METADATA);
        if (StringUtils.isNotBlank(evt.getMsg())) {
            cancelMsg = evt.getMsg();
        }
        view.showTipNotification(cancelMsg, 3000);

    }

    /**
     * 缓存附件临时文件id参数，用于后续的预览、下载
     *
     * @param attach
     * @param view
     */
    public static void cacheTempFileParam(Map<String, Object> attach, IFormView view) {
        // Only successful uploads that still point at the temp file download URL are cached. For
        // such a map, url and entityNum must be present, because toString is called on both.
        if (ATT_SUCCESS.equals(attach.get(ATT_STATUS)) && attach.get(ATT_URL).toString()
                .contains("tempfile/download.do?configKey")) {
            String url = (String) attach.get(ATT_URL);
            // The temp file id is the url's id query parameter, and it keys both cache entries.
            String tempFileId = UrlUtil.getParam(url, "id");

            //缓存所属实体编号，用于后续的权限校验
            Map<String, Object> refEntityMap = new HashMap<>(2);
            refEntityMap.put(ENTITY_NUM, attach.get(ENTITY_NUM).toString());
            refEntityMap.put("appId", view.getFormShowParameter().getServiceAppId());
            // The bill id comes from getPermissionBillPkId, so a form whose data is unsaved
            // records 0.
            refEntityMap.put(BILL_PK_ID, AttachmentKit.getPermissionBillPkId(view));
            //key action_id:预览具体某个tempfileid  value param:实体编号、primaryKeyValue
            redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntityMap), 7200);
            fileInfoRedisCache.put("FileInfo:" + tempFileId, SerializationUtils.toJsonString(attach), 7200);
        }
    }

    @Deprecated
    public static String getPermissionAppId(IFormView view) {
        String entityNum = view.getModel().getDataEntity().getDataEntityType().getName();
        String appId;
        if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityNum) || ATT_FIELD_MOB.equals(entityNum)) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            // Wrapper forms supply the app id in logAppId exactly as given; this branch does no
            // suffix stripping.
            appId = (String) formShowParameter.getCustomParam(LOG_APPID);
        } else {
            FormConfig formConfig = FormMetadataCache.getFormConfig(entityNum);
            appId = formConfig.getAppId();
            //单据融合表单的场景，需要去实体中appid
            if ("bos".equals(appId)) {
                // When the form config reports the app "bos", the app number is looked up from the
                // entity instead.
                appId = MetadataDao.getAppNumberByEntityNumber(entityNum);
            }
            if (StringUtils.isNotBlank(appId)) {
                // Keeps the text after the last dot: "x.y.z" gives "z". With no dot, lastIndexOf
                // is -1, so the start index is 0 and the whole value is kept.
                appId = appId.substring(appId.lastIndexOf(".") + 1);
            }
        }
        return appId;
    }

    /**
     * 获取权限校验实体编码
     *
     * @param view
     * @return
     */
    public static String getPermissionEntityNum(IFormView view) {
        String entityNum = view.getModel().getDataEntity().getDataEntityType().getName();
        //控件附件管理和sfa单据列表实体编号存放在（摘要信息）customParam中
        if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityNum) || ATT_FIELD_MOB.equals(entityNum)) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            // This is null when the wrapper form was opened without logEntityNum.
            entityNum = (String) formShowParameter.getCustomParam(LOG_ENTITY_NUM);
        }
        return entityNum;
    }

    /**
     * 获取权限校验单据id
     *
     * @param view
     * @return
     */
    public static Object getPermissionBillPkId(IFormView view) {
        Object billPkId = view.getModel().getDataEntity().getPkValue();
        String entityNum = view.getModel().getDataEntity().getDataEntityType().getName();
        if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityNum) || ATT_FIELD_MOB.equals(entityNum)) {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            billPkId = formShowParameter.getCustomParam("billPkIdForPermission");
        }
        // This check runs after the wrapper branch. Any view whose own data was not loaded from
        // the database therefore reports 0L, even when billPkIdForPermission was supplied.
        if (!view.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            billPkId = 0l;
        }
        return billPkId;
    }


    public static void permissionQuery(String key, Map<String, Object> args, IFormView view, IClientViewProxy clientViewProxy) {
        //权限类型区分是预览权限还是下载权限
        String permissionType = (String) args.get("permissionType");
        String entityNum = AttachmentKit.getPermissionEntityNum(view);

        Object billPkId = AttachmentKit.getPermissionBillPkId(view);
        Map<String, Object> result = new HashMap<>();
        // The request uid is echoed back in the reply map next to the permission flag.
        result.put(ATT_UID, args.get(ATT_UID));
        // args must contain permissionType, because equals is called on it. Any value other than
        // "preview" is treated as a download check.
        if (permissionType.equals("preview")) {
            // Both branches make the same call with a different permission item id, and only the
            // result key differs.
            boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum,
                    billPkId, "2NJ5VA7D2ONF", view, false);
            result.put("previewPermission", hasPermission);
            /** 返回预览权限 **/
            clientViewProxy.invokeControlMethod(key, "setAttachmentPermission", new Object[]{result});
        } else {
            boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum,
                    billPkId, "2NJ5XVVCMBCL", view, false);
            result.put("downloadPermission", hasPermission);
            /** 返回下载权限 **/
            clientViewProxy.invokeControlMethod(key, "setAttachmentPermission", new Object[]{result});
        }
    }

    /**
     * 附件系统参数
     *
     * @return
     */
    public static Map<String, Object> getAttachmentSysParams() {
        // Returns three keys, enableNoPermBtnHide, previewLimitSize and mobPreviewNewTab, re-read
        // on every call.
        Map<String, Object> result = new HashMap<>();
        genEnableNoPermBtnHide(result);
        genPreviewLimitSize(result);
        genPreviewNewTabForMob(result);
        return result;
    }

    /**
     * 移动端预览是否在新标签页打开
     *
     * @param result
     */
    public static void genPreviewNewTabForMob(Map<String, Object> result) {
        Map<String, String> customParameterFromCache = SystemParamServiceHelper
                .loadCustomParameterFromCache(new CustomParam());

        // parseBoolean is true only for "true" in any case, so a missing parameter (null) gives
        // false.
        boolean mobPreviewNewTab = Boolean.parseBoolean(customParameterFromCache.get("MOB_PREVIEW_NEW_TAB"));
        result.put("mobPreviewNewTab", mobPreviewNewTab);
    }

    /**
     * 无权限设置算显示不显示
     *
     * @param result
     */
    private static void genEnableNoPermBtnHide(Map<String, Object> result) {
        AppParam appParam = new AppParam();
        // The app parameter is read at the root org with account book 0.
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam
                .setOrgId(OrgUnitServiceHelper.getRootOrgId());
        appParam.setActBookId(0L);

        Object isEnable = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "enable_nopermbtnhide");

        // A null parameter becomes the string "null" and so gives false.
        boolean enableNoPermBtnHide = Boolean.parseBoolean(String.valueOf(isEnable));
        result.put("enableNoPermBtnHide", enableNoPermBtnHide);
    }

    /**
     * 生成支持预览的最大文件大小
     *
     * @param result
     */
    private static void genPreviewLimitSize(Map<String, Object> result) {

        //读取预览限制大小,默认50M
        String limitSize = System.getProperty("preview.size.limit", "52428800");
        // Non-numeric text or "0" falls back to the default.
        if (!StringUtils.isNumeric(limitSize) || "0".equals(limitSize)) {
            limitSize = "52428800";
        }
        //支持预览最大文件
        String limitMaxSize = System.getProperty("preview.size.limit.max", "1048576000"); //1024 * 1024 * 1000 (单位字节)
        if (!StringUtils.isNumeric(limitMaxSize) || "0".equals(limitMaxSize)) {
            limitMaxSize = "1048576000";
        }

        // The smaller value wins. A limit of 2000000000 with the default max gives 1048576000, and
        // a non-numeric limit gives min(52428800, 1048576000) = 52428800.
        Long previewLimitSize = Math.min(Long.parseLong(limitSize), Long.parseLong(limitMaxSize));
        result.put("previewLimitSize", previewLimitSize);
    }

    /**
     * 附件预览类型和自定义扩展列表
     *
     * @return
     */
    public static HashMap<String, Object> getAttExtPreviewSysParams() {
        HashMap<String, Object> resultMap = new HashMap<>();
        List<String> customExtList = new ArrayList<>();
        String previewType = ParamUtil.getPreviewType();
        resultMap.put("previewType", previewType);
        // customExtList is added only when the type is "5" and customPreviewType is non-empty;
        // otherwise the map holds previewType alone.
        if ("5".equals(previewType)) {
            Map<String, String> param = ParamUtil.getCustomParam();
            if (StringUtils.isNotBlank(param)) {
                Object customExt = param.get("customPreviewType");
                if (null != customExt && StringUtils.isNotEmpty(customExt.toString())) {
                    // Only the whole string is trimmed before splitting, so "pdf, ofd" yields
                    // "pdf" and " ofd", the second keeping its leading space.
                    customExtList.addAll(Arrays.asList(customExt.toString().trim().split(",")));
                    resultMap.put("customExtList", customExtList);
                }
            }
        }
        return resultMap;
    }

    /**
     * 附件后缀是否在自定义后缀名列表里面
     *
     * @param checkResult 参数校验结果
     * @param curExt      当前文件后缀名
     * @return
     */
    public static boolean isCustomExtExist(boolean checkResult, String curExt) {
        // The parameters are reloaded on every call.
        HashMap<String, Object> attExtPreviewSysParams = getAttExtPreviewSysParams();
        String previewType = String.valueOf(attExtPreviewSysParams.get("previewType"));
        List<String> customExtList = (List<String>) attExtPreviewSysParams.get("customExtList");
        // If the type is not "5" or there is no list, the caller's checkResult passes through
        // unchanged. Otherwise it is replaced by list membership: with the list [pdf, ofd], "PDF"
        // gives true and "doc" gives false, even when checkResult was true.
        if (null != customExtList && "5".equals(previewType)) {
            checkResult = isExtExist(curExt, customExtList);
        }
        return checkResult;
    }

    /**
     * 判断待打开的文件后缀名是否在自定义后缀名列表里面
     */
    private static boolean isExtExist(String targetExt, List<String> customExtList) {
        for (String customExt : customExtList) {
            // The match ignores case, and a null targetExt never matches.
            if (customExt.equalsIgnoreCase(targetExt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取新标签页预览参数
     *
     * @param attachmentData 附件数据
     * @param activedIndex   索引
     * @param hasPermission  是否含有下载权限
     * @return
     */
    public static FormShowParameter getFormParameterForNewTab(Object attachmentData, int activedIndex, boolean hasPermission) {
        FormShowParameter showParameter = new FormShowParameter();
        // The form opens in a new window, and its three custom params carry the attachment data,
        // the active index and the download flag.
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        showParameter.setFormId("attachment_preview_newtab");
        showParameter.setCustomParam("attachmentData", attachmentData);
        showParameter.setCustomParam("activedIndex", activedIndex);
        showParameter.setCustomParam("download", hasPermission);
        return showParameter;
    }


    /**
     * 图片、文档的自动展开的条件。
     * @param type 类型
     * @param size 尺寸
     * @return
     */
    public static Map<String, Object> ablePreViewParam(String type,Object size){
        Map<String, Object> map = new HashMap<>();
        map.put("type",type);
        map.put("size",size);
        return map;
    }

    public static InputStream getInputStreamByUrl(String strUrl, boolean trustSSL) {
        HttpURLConnection conn = null;
        InputStream in = null;

        try {
            // Relaxed checking applies when trustSSL is true or the system property
            // https.ignore.ssl equals "true", and only to HTTPS connections.
            boolean ignoreSsl = trustSSL
                || "true".equals(System.getProperty("https.ignore.ssl", "false"));
            URL url = new URL(strUrl);
            conn = (HttpURLConnection)url.openConnection();
            //只对当前连接放开证书校验，不影响全局默认设置
            if (ignoreSsl && conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                httpsConn.setSSLSocketFactory(trustAllHttpsCertificates());
                httpsConn.setHostnameVerifier((urlHostName, session) -> {
                    //这里有日志就行，可以不记录，不影响功能
                    log.warn("Warning: URL Host: " + urlHostName + " vs. "
                            + session.getPeerHost());
                    return true;
                });
            }
            conn.setRequestMethod("GET");
            //连接超时
            conn.setConnectTimeout(20000);
            // The read timeout comes from a system parameter and defaults to one hour. A value of
            // 0 means no read timeout for HttpURLConnection.
            conn.setReadTimeout(readTimeLimit());

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            in = conn.getInputStream();
            IOUtils.copy(in, output);

            // The whole body is buffered in memory and returned as a new stream, so the caller can
            // read it after the finally block has closed the connection.
            return new ByteArrayInputStream(output.toByteArray());
        }catch (Exception e){
            log.error("getInputStreamByUrl 异常,exception is ", e);
            // Any failure returns null, including an HTTP error status that makes getInputStream
            // throw, so callers must check for null.
            return null;
        } finally {
            // Errors while closing are swallowed so that they cannot replace the value already
            // returned.
            try {
                if(in != null)
                    in.close();
                if(conn != null)
                    conn.disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a TLS context whose only trust manager is TrustAllManager. getInputStreamByUrl sets
     * the socket factory from it on one connection only.
     */
    private static SSLSocketFactory trustAllHttpsCertificates() throws Exception {
        //Create a trust manager that does not validate certificate chains:
        TrustManager[] trustAllCerts = new TrustManager[1];
        trustAllCerts[0] = new TrustAllManager();
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null,
            trustAllCerts, null);
        return sc.getSocketFactory();
    }

    static class TrustAllManager implements TrustManager, X509TrustManager {
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
        public boolean isServerTrusted(X509Certificate[] certs) {
            return true;
        }
        public boolean isClientTrusted(X509Certificate[] certs) {
            return true;
        }
        public void checkServerTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
        }
        public void checkClientTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
        }
    }

    /**
     * 读取HTTP超时时间限制，默认1小时
     *
     * @return
     */
    private static int readTimeLimit() {
        Map<String, String> customParameterFromCache = SystemParamServiceHelper
            .loadCustomParameterFromCache(new CustomParam());
        String mobileUrlDownloadTimeLimit = customParameterFromCache.get("MOBILE_URL_DOWNLOAD_TIME_LIMIT");
        // Ints.tryParse returns null for non-numeric text, which empties the Optional. So both a
        // missing and an unparsable value give 3600000 ms, while "30000" gives 30000.
        return Optional.ofNullable(mobileUrlDownloadTimeLimit).map(Ints::tryParse).orElse(3600*1000);
    }
}
