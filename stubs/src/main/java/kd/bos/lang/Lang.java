// Stand-in for the platform's language: one language, the current one.
package kd.bos.lang;

public enum Lang {
	zh_CN;

	public static Lang get() {
		return zh_CN;
	}
}
