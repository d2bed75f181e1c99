// Stand-in for the platform's service registry: one instance per service name, of the class that /services.properties names for it.
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {

	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

	private static Properties registry;

	private static synchronized String implementation(String name) {
		if (registry == null) {
			registry = new Properties();
			try (InputStream in = ServiceFactory.class.getResourceAsStream("/services.properties")) {
				registry.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		String className = registry.getProperty(name);
		if (className == null) {
			throw new IllegalArgumentException("no service " + name);
		}
		return className;
	}

	public static Object getService(String name) {
		return SERVICES.computeIfAbsent(name, key -> TypesContainer.createInstance(implementation(key)));
	}

	public static <T> T getService(Class<T> type) {
		return type.cast(getService(type.getSimpleName()));
	}
}
