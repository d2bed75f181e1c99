package kd.bos.form.attachment.util;

import java.util.Map;
import java.util.Objects;

import kd.bos.entity.param.CustomParam;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The preview parameters (the parameters of the preview setting form) and the custom parameters.
 */
public class ParamUtil {
    private static final String PREVIEW_PARAM_FORM = "bos_previewparam";

    private static Map<String, Object> getPreviewParam() {
        IParameterReaderService reader = (IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class);
        // Each call reads the parameters from the cache again; nothing is held in this class.
        return reader.loadPublicParameterFromCache(PREVIEW_PARAM_FORM);
    }

    /**
     * The code of the preview service in use; "" when none is set.
     */
    public static String getPreviewType() {
        // A missing or null previewtype gives "" by way of the default of Objects.toString.
        return Objects.toString(getPreviewParam().get("previewtype"), "");
    }

    public static boolean isWpsV3() {
        // A missing value becomes "null" and so false; only "true", in any case, gives true.
        return Boolean.parseBoolean(String.valueOf(getPreviewParam().get("wpsv3")));
    }

    /**
     * What the file service needs to reach the yzj preview: the preview parameters.
     */
    public static Object getYzjParam() {
        // The whole preview parameter map is handed over.
        return getPreviewParam();
    }

    /**
     * The proxy address that preview (or download) URLs of the given type go through; null when none is set.
     */
    public static String getParamByType(String urlType, boolean isPreview) {
        // The key is the prefix followed by urlType: urlType "A" with isPreview reads
        // "previewproxyA".
        Object proxy = getPreviewParam().get((isPreview ? "previewproxy" : "downloadproxy") + urlType);
        return proxy == null ? null : proxy.toString();
    }

    public static Map<String, String> getCustomParam() {
        return SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
    }
}
