/*
 * Works out an attachment's MD5 and the URLs used to download or preview it, and decides whether
 * downloads or exports of a form's files must be encrypted. getAttMd5 hashes a temp-file cache
 * stream directly, and for any other URL passes the decoded path to the attachment manage service.
 * The IFormView overload of needEncrypt finds the form id and hands it to the String overload,
 * which reads a Boolean bill parameter. getFormParameterForEncrypt and addAction prepare the modal
 * confirmation form and the client action that turns on file encryption before download.
 */
package kd.bos.form.attachment.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Optional;

import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.bill.IBillView;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AttachEncrypt;
import kd.bos.entity.datamodel.AttachEncryptConfirm;
import kd.bos.entity.datamodel.AttachmentEncryptConfig;
import kd.bos.entity.datamodel.Lifecycle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.UrlUtil;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.util.SystemParamUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class AttachmentManageUtil {
	private static final String JWT_SUBJECT = "kdjwt";
	private static final String JWT_ID = "kd";
	private static final Log log = LogFactory.getLog(AttachmentManageUtil.class);

	/**
	 * One service instance is shared by every getAttMd5 call that goes through a path rather than
	 * a temp-file stream.
	 */
	private static final AttachManageService attachManageService = new AttachManageService();

	/**
	 * 获取附件MD5
	 *
	 * @param attMap 附件信息
	 * @param fileSource 文件来源
	 * @return 附件Md5
	 * @throws IOException 读取文件流失败时
	 */
	public static String getAttMd5(Map<String, Object> attMap, String fileSource) throws IOException{
		/*
		 *  当文件地址是临时文件通道时,先获取流再获取MD5.
		 */
		String url = (String) attMap.get("url");

		// A blank URL is logged and gives an empty MD5 instead of an exception, so callers must
		// accept "" as a result.
		if(StringUtils.isBlank(url)){
			log.error("current url is empty");
			return "";
		}
		// Temp-file URLs are hashed from the cached stream itself, and try-with-resources closes
		// that stream even when hashing fails.
		if(url.contains("tempfile/download.do?configKey")){
			try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache()
					.getInputStream(url)) {//获取文件流
				return DigestUtils.md5Hex(in);
			}
		}
		String path = UrlUtil.getParam(url,"path");
		/**
		 * 文件名可能是中文，需要进行URLDecoder解码
		 * 不进行解码，会导致在调用下载流接口时，报文件不存在
		 */
		path = URLDecoder.decode(path, "utf-8");

		// A path that is still blank after decoding is logged and raised as KDBizException, unlike
		// the blank-URL case above.
		if(StringUtils.isNotBlank(path)) {
			//合并重复的斜杠
			while (path.startsWith("//")) {
				path = path.replace("//", "/");
			}

			AttachInfo attachInfo = new AttachInfo();
			// The map must hold a "name" entry, since toString is called on it without a null
			// check.
			attachInfo.setName(attMap.get("name").toString());
			// Size is optional; when present, its text must parse as a long or
			// NumberFormatException is thrown.
			if(null != attMap.get("size")) {
				attachInfo.setSize(Long.parseLong(attMap.get("size").toString()));
			}
			attachInfo.setSource(fileSource);
			return attachManageService.queryIdentifyWithSave(attachInfo,path);
		}else {
			//获取不到path时抛出异常
			log.error("kd.bos.form.field.AttachmentEdit.getAttMd5 path is blank -- path = " + path + " --- ,url = " + url);

			throw new KDBizException("kd.bos.form.field.AttachmentEdit.getAttMd5 path is blank");
		}
	}

	/**
	 * List views give their bill form id and bill views their entity id; any other view leaves the
	 * id empty, so the answer is false. Exceptions are logged and also give false.
	 */
	public static boolean needEncrypt(IFormView formView, boolean isExport) {
		try {
			String currentFormId = "";
			if (formView instanceof IListView) {
				IListView listView = (IListView) formView;
				currentFormId = listView.getBillFormId();
			}
			else if (formView instanceof IBillView) {
				currentFormId = formView.getEntityId();
			}
			return needEncrypt(currentFormId, isExport);
		}
		catch (Exception e) {
			log.error("encrypt file get bill param error:", e);
		}
		return false;
	}

	/**
	 * Returns true only when the bill parameter exists and is a Boolean true; a missing or
	 * non-Boolean value, an empty formId or any exception gives false.
	 */
	public static boolean needEncrypt(String formId, boolean isExport) {
		boolean needEncrypt = false;
		String entityId = "";
		try {
			if (StringUtils.isEmpty(formId)) {
				return false;
			}
			String encryptParamKey = "checkdownloadencrypt";
			if (isExport) {
				encryptParamKey = "checkexportencrypt";
			}
			// The form id is mapped to its entity type id, because the bill parameter is read per
			// entity.
			entityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();

			Optional<Object> param = SystemParamUtil.getBillParam(entityId, encryptParamKey);
			if (param.isPresent() && (param.get() instanceof Boolean)) {
				needEncrypt = (boolean) param.get();
			}
		}
		catch (Exception e) {
			log.error(String.format("encrypt file get bill param error formId is：%s，and entityId is:%s", formId, entityId),e);
		}
		return needEncrypt;
	}

	/**
	 * Opens the encryption confirmation form modally, passing encryptType as a custom parameter.
	 */
	public static FormShowParameter getFormParameterForEncrypt(String encryptType) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_file_encrypt_confirm");
		parameter.setCustomParam("encryptType", encryptType);
		return  parameter;
	}

	public static void addAction(IClientViewProxy clientViewProxy, IFormView view) {
		Lifecycle lifecycle = new Lifecycle();
		lifecycle.setBeforeDownload(true);

		// A single config object, with the before-download lifecycle and file encryption on, is
		// shared by both the attachment panel and the attachment field.
		AttachmentEncryptConfig attachmentEncryptConfig = new AttachmentEncryptConfig();
		attachmentEncryptConfig.setLifecycle(lifecycle);
        attachmentEncryptConfig.setFileEncrypt(true);

		AttachEncryptConfirm config = new AttachEncryptConfirm();
		config.setAttachmentpanel(attachmentEncryptConfig);
		config.setAttachmentfield(attachmentEncryptConfig);

		AttachEncrypt param = new AttachEncrypt();
		param.setConfig(config);
		// The page id tells the client which page receives the setPageConfig action.
		param.setPageId(view.getPageId());
		clientViewProxy.addAction("setPageConfig", param);
	}

    /**
     * Temp-file URLs are recognised by the marker in either plain or URL-encoded form; every other
     * URL is rebuilt from its path parameter.
     */
    public static String getPath(String url,boolean isDownload){
        try {
            if(url.contains("tempfile/download.do?configKey") || url.contains(URLEncoder.encode("tempfile/download.do?configKey", "UTF-8"))){

                if(isDownload){
                    // Downloads keep the temp-file URL from its marker onward, dropping any host
                    // prefix; an encoded marker's part is decoded.
                    int at = url.indexOf("tempfile/download.do?configKey");
                    return at >= 0 ? url.substring(at)
                            : URLDecoder.decode(url.substring(url.indexOf(URLEncoder.encode("tempfile/download.do?configKey", "UTF-8"))), "UTF-8");
                }

                // A temp-file preview reuses the raw path parameter and adds isFromCache=true.
                String path = UrlUtil.getParam(url,"path");
                return "attachment/preview.do?path="+path+"&isFromCache=true";

            }else{
                // The path parameter is inserted as read, without decoding, e.g. "x?path=a" gives
                // "attachment/download.do?path=a" or "attachment/preview.do?path=a".
                String path = UrlUtil.getParam(url,"path");
                if(isDownload){
                    return "attachment/download.do?path="+path;
                }

                return "attachment/preview.do?path="+path;
            }
        } catch (Exception e) {
            // On any failure the original URL is returned unchanged.
            log.error("get path failed:",e);
            return url;
        }
    }
}
