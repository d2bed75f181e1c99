// Stand-in for the platform's SQL string utility.
package kd.bos.ksql.util;

public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
