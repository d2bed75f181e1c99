// Stand-in for the platform's file service: files kept under a folder of the one given in system property fileserver.root, at the paths the code builds.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {

	private final Path root;

	public FileService(Path root) {
		this.root = root;
	}

	private Path file(String path) {
		return root.resolve(path.replaceFirst("^/+", ""));
	}

	public String upload(FileItem item) {
		try (InputStream in = item.getInputStream()) {
			Path file = file(item.getPath());
			Files.createDirectories(file.getParent());
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			return item.getPath();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public InputStream getInputStream(String path) {
		try {
			return Files.newInputStream(file(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public boolean exists(String path) {
		return Files.isRegularFile(file(path));
	}

	public void delete(String path) {
		try {
			Files.deleteIfExists(file(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
