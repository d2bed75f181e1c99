// Stand-in for the platform's entry grid: the control showing the rows of the entry of its key.
package kd.bos.form.control;

public class EntryGrid extends Control {

	public String getEntryKey() {
		return getKey();
	}
}
