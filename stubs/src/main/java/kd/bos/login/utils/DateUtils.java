// Stand-in for the platform's date utility: reads "yyyy-MM-dd HH:mm:ss" texts.
package kd.bos.login.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static Date parseDate(Object dateText) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(String.valueOf(dateText));
		} catch (ParseException e) {
			throw new IllegalArgumentException(String.valueOf(dateText), e);
		}
	}
}
