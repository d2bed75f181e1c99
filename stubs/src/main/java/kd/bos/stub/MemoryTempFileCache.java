// Stand-in for the platform's temp-file cache: uploads kept in memory, each under an id in its URL.
package kd.bos.stub;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.url.UrlService;

/**
 * Keeps uploaded bytes in a concurrent map under a random id that saveAsUrl puts into the URL's id
 * parameter; exists, getInputStream and remove pull that parameter back out of the URL, while
 * download reads it straight from params.
 */
public class MemoryTempFileCache implements TempFileCache, TempFileCacheDownloadable {

	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	private static String id(String url) {
		return url.replaceFirst("^.*[?&]id=([^&]*).*$", "$1");
	}

	private byte[] file(String url) {
		return files.get(id(url));
	}

	@Override
	public String saveAsUrl(String fileName, byte[] content, int timeoutSeconds) {
		String id = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
		files.put(id, content);
		return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=redis.serversForCache&id=" + id;
	}

	@Override
	public boolean exists(String url) {
		return file(url) != null;
	}

	@Override
	public InputStream getInputStream(String url) {
		byte[] content = file(url);
		return content == null ? null : new ByteArrayInputStream(content);
	}

	@Override
	public void remove(String url) {
		files.remove(id(url));
	}

	@Override
	public boolean supportTempToData(String url) {
		return false;
	}

	@Override
	public Content download(Map<String, String> params) throws Exception {
		byte[] content = files.get(params.get("id"));
		if (content == null) {
			throw new FileNotFoundException("no temp file " + params.get("id"));
		}
		return () -> new ByteArrayInputStream(content);
	}
}
