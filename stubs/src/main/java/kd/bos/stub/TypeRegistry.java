// Stand-in helper: classes registered by type name (the @DataEntityTypeAttribute name, else the class name), behind the platform's registries.
package kd.bos.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

public class TypeRegistry {

	private final Map<String, Class<?>> types = new ConcurrentHashMap<>();

	public void register(Class<?> type) {
		DataEntityTypeAttribute attr = type.getAnnotation(DataEntityTypeAttribute.class);
		types.put(attr == null ? type.getName() : attr.name(), type);
	}

	public Class<?> get(String name) {
		return types.get(name);
	}
}
