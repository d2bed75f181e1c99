// Stand-in for the platform's URL service: URLs to the server start from system property domain.contextUrl (default http://localhost:8080/ierp).
package kd.bos.url;

public class UrlService {

	public static String getDomainContextUrl() {
		return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
	}

	public static String getAttachmentFullUrl(String path) {
		return getDomainContextUrl() + "/attachment/download.do?path=" + path;
	}

	public static String getAttachmentDownloadUrl(String path) {
		return getAttachmentFullUrl(path);
	}

	public static String getAttachmentPreviewUrl(String path) {
		return getDomainContextUrl() + "/attachment/preview.do?path=" + path;
	}
}
