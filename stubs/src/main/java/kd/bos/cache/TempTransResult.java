// Stand-in for the platform's result of moving a temp file into the file service: the file's new path.
package kd.bos.cache;

public class TempTransResult {

	private final String path;

	public TempTransResult(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
