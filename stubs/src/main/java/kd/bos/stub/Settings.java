// Stand-in helper: the host's settings, read from /settings.properties; a test may change them.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class Settings {

	private static Properties settings;

	public static synchronized Properties all() {
		if (settings == null) {
			settings = new Properties();
			try (InputStream in = Settings.class.getResourceAsStream("/settings.properties")) {
				settings.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return settings;
	}

	public static String get(String key) {
		return all().getProperty(key);
	}

	/** Sets a setting; a null value removes it. */
	public static void set(String key, String value) {
		if (value == null) {
			all().remove(key);
		} else {
			all().setProperty(key, value);
		}
	}

	/** The settings under a prefix, by the rest of their keys. */
	public static Map<String, Object> under(String prefix) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (String key : all().stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				values.put(key.substring(prefix.length()), get(key));
			}
		}
		return values;
	}
}
