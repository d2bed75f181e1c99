/*
 * Builds and checks the URLs used for online editing and preview. addFileIdParam appends the form
 * id and a fromOnlyOffice=1 flag, and fromOnlyOfficeDownLoad later looks for that flag in the
 * request. setOnlyOfficeDownloadUrl makes sure the session parameter is encrypted, appends the
 * form parameters, and then getReplaceUrl swaps the scheme, host and port for a configured proxy
 * address.
 */
package kd.bos.form.attachment.util;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.EncreptSessionUtils;

public class AttachmentPreviewUtil {

    private static final Log log = LogFactory.getLog(AttachmentPreviewUtil.class);
    /**
     * 在线预览类型是否为onlyOffice
     */
    public static boolean isOnlyOfficePreView(){
        // Comparing the constant to the value means a null preview type gives false.
        return "3".equals(ParamUtil.getPreviewType());
    }

    /**
     * 前端编辑或附件控件支持在线编辑附件时，拼接单据formId参数
     * @param previewUrl 实际预览调用链接
     * @param formId 单据标识
     * @return fulReviewUrl
     */
    public static String addFileIdParam(String previewUrl, String formId){
        // Appending with "&" assumes previewUrl already has a query, e.g. "x?p=1" with "f1" gives
        // "x?p=1&fId=f1&fromOnlyOffice=1".
        if(StringUtils.isBlank(formId)){
            return previewUrl;
        }
        return previewUrl+"&fId="+formId+"&fromOnlyOffice="+1;
    }

    /**
     * 判断是否是从OnlyOffice下载文件
     */
    public static boolean fromOnlyOfficeDownLoad(HttpServletRequest req){
        boolean isOnlyOffice = false;
        String fromOnlyOfficeParam = req.getParameter("fromOnlyOffice");
        if(StringUtils.equals(fromOnlyOfficeParam,"1")){
            isOnlyOffice = true;
        }
        return  isOnlyOffice;
    }

    /**
     * 拼装onlyOffice下载链接
     */
    public static String setOnlyOfficeDownloadUrl(String downloadUrl,String formId){

        String onlyOfficeDownloadUrl = downloadUrl;

        // URLs that already carry kdedcba skip encryptSession, so the parameter is not added
        // twice.
        if (downloadUrl.contains("&kdedcba=")) {//链接已包含加密会话参数
            onlyOfficeDownloadUrl = addFileIdParam(onlyOfficeDownloadUrl,formId);
        }else {
            onlyOfficeDownloadUrl =addFileIdParam(EncreptSessionUtils.encryptSession(downloadUrl),formId);
        }

        // The form parameters must be added before the host is replaced, because the rewrite keeps
        // everything after host:port.
        return AttachmentPreviewUtil.getReplaceUrl(onlyOfficeDownloadUrl,"0",true);
    }

    /**
     * 将url的协议、主机和端口替换为代理地址
     */
    public static String getReplaceUrl(String toReplaceUrl,String urlType,boolean isPreview){
        try {
            // 获取代理调用地址
            String proxyUrl = ParamUtil.getParamByType(urlType,isPreview);

            // No proxy configured means the URL is returned as given.
            if (!StringUtils.isNotBlank(proxyUrl)) {
                log.info("get proxy url is empty");
                return toReplaceUrl;
            }

            log.info("start replace url");
            URL url = new URL(toReplaceUrl);
            // 获取访问ip和端口
            String host = url.getHost();

            int port = url.getPort();
            if (port != -1) {
                host = host + ":" + port;
            }
            // split takes a regex and a limit of 2, so only the first match of the host divides
            // the URL.
            String[] urlSplit = toReplaceUrl.split(host, 2);
            // If the host is not found the URL is left unchanged.
            if (urlSplit.length < 2) {
                log.error("replaceUrl failed");
                return toReplaceUrl;
            }

            return proxyUrl + urlSplit[1];

        } catch (Exception e) {
            log.error("replace url failed:", e);
            return toReplaceUrl;
        }
    }

}
