// Stand-in for the platform's file service extension: the real path of a file reference; here references are the paths.
package kd.bos.fileservice.extension;

public class FileServiceExt {

	public String getRealPath(String path) {
		return path;
	}
}
