// Stand-in for the platform's resource manager: returns the text it is given, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resId, String project, Object... args) {
		return args.length == 0 ? text : String.format(text, args);
	}
}
