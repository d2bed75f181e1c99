// Stand-in for the platform's control-type registry: runtime control classes by type name.
package kd.bos.form;

import kd.bos.stub.TypeRegistry;

public class ControlTypes {

	private static final TypeRegistry TYPES = new TypeRegistry();

	public static void register(Class<?> type) {
		TYPES.register(type);
	}

	public static Class<?> getControlType(String name) {
		return TYPES.get(name);
	}
}
