// Stand-in for the platform's client control type names.
package kd.bos.form;

public class ClientControlTypes {

	public static final String ImageList = "imagelist";
}
