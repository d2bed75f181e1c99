// Stand-in for the platform's entry grid: the control showing an entry's rows.
package kd.bos.form.control;

public class EntryGrid extends Control {

	private String entryKey;

	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}
}
