// Stand-in for the platform's entity item-type registry: entity property classes by type name.
package kd.bos.entity;

import kd.bos.stub.TypeRegistry;

public class EntityItemTypes {

	private static final TypeRegistry TYPES = new TypeRegistry();

	public static void register(Class<?> type) {
		TYPES.register(type);
	}

	public static Class<?> getEntityItemType(String name) {
		return TYPES.get(name);
	}
}
