// Stand-in for the platform's string utilities: hands on to commons-lang3.
package kd.bos.dataentity.utils;

import java.util.Collection;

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

	public static boolean isNotEmpty(String value) {
		return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
	}

	public static boolean isNumeric(String value) {
		return org.apache.commons.lang3.StringUtils.isNumeric(value);
	}

	public static boolean equals(String a, String b) {
		return org.apache.commons.lang3.StringUtils.equals(a, b);
	}

	public static boolean contains(String str, String search) {
		return org.apache.commons.lang3.StringUtils.contains(str, search);
	}

	public static int lastIndexOf(String str, String search) {
		return org.apache.commons.lang3.StringUtils.lastIndexOf(str, search);
	}

	public static String replacePattern(String source, String regex, String replacement) {
		return org.apache.commons.lang3.RegExUtils.replacePattern(source, regex, replacement);
	}

	public static String join(Collection<?> items, char separator) {
		return org.apache.commons.lang3.StringUtils.join(items, separator);
	}

	public static String substringAfter(String str, String separator) {
		return org.apache.commons.lang3.StringUtils.substringAfter(str, separator);
	}

	public static String substringBefore(String str, String separator) {
		return org.apache.commons.lang3.StringUtils.substringBefore(str, separator);
	}
}
