// Stand-in for the platform's file item: a file's name, its path in the file service and its content.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

	private final String fileName;

	private final String path;

	private InputStream inputStream;

	private String tempFileUrl;

	public FileItem(String fileName, String path, InputStream inputStream) {
		this.fileName = fileName;
		this.path = path;
		this.inputStream = inputStream;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	/** The temp-file URL that the file service takes the file from, when it moves one. */
	public String getTempFileUrl() {
		return tempFileUrl;
	}

	public void setTempFileUrl(String tempFileUrl) {
		this.tempFileUrl = tempFileUrl;
	}
}
