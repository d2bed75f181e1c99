// Stand-in for the platform's string utilities: hands on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isBlank(Object value) {
		return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}

	public static boolean isEmpty(String value) {
		return org.apache.commons.lang3.StringUtils.isEmpty(value);
	}

	public static boolean equals(String a, String b) {
		return org.apache.commons.lang3.StringUtils.equals(a, b);
	}
}
