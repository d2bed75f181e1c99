// Stand-in for the platform's multi-value base-data editor: a field editor that may stand in an entry grid.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.EntryGrid;

public class MulBasedataEdit extends FieldEdit {

	private EntryGrid entryGrid;

	/** The grid that shows the field's entry; null on the header. */
	public EntryGrid getEntryGrid() {
		return entryGrid;
	}

	public void setEntryGrid(EntryGrid entryGrid) {
		this.entryGrid = entryGrid;
	}

	public String getEntryKey() {
		return entryGrid == null ? null : entryGrid.getEntryKey();
	}

	public IDataEntityProperty getProperty() {
		return getModel().getProperty(getFieldKey());
	}
}
