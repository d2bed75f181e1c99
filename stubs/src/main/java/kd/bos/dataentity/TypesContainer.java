// Stand-in for the platform's type container: makes an instance of a class by its name.
package kd.bos.dataentity;

public class TypesContainer {

	public static Object createInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(className, e);
		}
	}
}
