// Stand-in for the platform's date utility: the user's time zone is the JVM's.
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {

	public static TimeZone getUserTimeZone() {
		return TimeZone.getDefault();
	}
}
