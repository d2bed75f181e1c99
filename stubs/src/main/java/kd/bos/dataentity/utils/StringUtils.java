// Stand-in for the platform's string utilities: hands on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isBlank(Object value) {
		return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}
}
