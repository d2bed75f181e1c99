// Stand-in for the platform's file service factory: the attachment and image services, each in its own folder under fileserver.root (default: a folder in java.io.tmpdir).
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

	private static Path root() {
		return Paths.get(System.getProperty("fileserver.root", System.getProperty("java.io.tmpdir") + "/fileserver"));
	}

	public static FileService getAttachmentFileService() {
		return new FileService(root().resolve("attachment"));
	}

	public static FileService getImageFileService() {
		return new FileService(root().resolve("image"));
	}
}
