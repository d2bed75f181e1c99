// Stand-in for the platform's file service: files kept under a folder of the one given in system property fileserver.root, at the paths the code builds.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.OutputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempTransResult;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;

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

	public long getFileSize(String path) {
		try {
			return Files.size(file(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void download(String path, OutputStream out, String userAgent) {
		try {
			Files.copy(file(path), out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Takes temp files over from the temp-file cache into this service, at the items' paths. */
	public List<TempTransResult> moveTempFile(List<FileItem> items) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		List<TempTransResult> results = new ArrayList<>(items.size());
		for (FileItem item : items) {
			item.setInputStream(cache.getInputStream(item.getTempFileUrl()));
			results.add(new TempTransResult(upload(item)));
			cache.remove(item.getTempFileUrl());
		}
		return results;
	}

	/** Deletes the files that the yzj preview made of a file: its ".preview" folder. */
	public void deletePreviewWps(String path, Object yzjParam) {
		try (Stream<Path> files = Files.exists(file(path + ".preview")) ? Files.walk(file(path + ".preview")) : Stream.empty()) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public FileServiceExt getFileServiceExt() {
		return FileServiceExtFactory.getAttachFileServiceExt();
	}

	public void delete(String path) {
		try {
			Files.deleteIfExists(file(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
