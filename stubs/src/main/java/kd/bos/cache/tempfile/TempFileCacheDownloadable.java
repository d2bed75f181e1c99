// Stand-in for the platform's downloadable temp-file cache: a temp file's content by its URL parameters.
package kd.bos.cache.tempfile;

import java.io.InputStream;
import java.util.Map;

public interface TempFileCacheDownloadable {

	Content download(Map<String, String> params) throws Exception;

	interface Content {

		InputStream getInputStream();
	}
}
