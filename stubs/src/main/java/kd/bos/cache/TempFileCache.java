// Stand-in for the platform's temp-file cache: uploads kept for a while under URLs of the form .../tempfile/download.do?configKey=...&id=...; kd.bos.stub.MemoryTempFileCache keeps them in memory.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

	boolean exists(String url);

	InputStream getInputStream(String url);

	void remove(String url);

	/** Whether the file service can take the file over from the cache by itself. */
	boolean supportTempToData(String url);

	/** Keeps a file and gives its URL, as the upload servlet does. */
	String saveAsUrl(String fileName, byte[] content, int timeoutSeconds);
}
