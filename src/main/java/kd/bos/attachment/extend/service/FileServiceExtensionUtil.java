package kd.bos.attachment.extend.service;

import kd.bos.url.UrlService;

/**
 * Where the client uploads and downloads attachment files: the server's own domain, as no other
 * file service domain is set up.
 */
public class FileServiceExtensionUtil {

    public static String getUploadDomainUrl() {
        return UrlService.getDomainContextUrl();
    }

    /**
     * The URL comes back unchanged; no other download domain is applied.
     */
    public static String getDownloadUrl(String url) {
        return url;
    }
}
