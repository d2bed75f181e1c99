// Stand-in for the platform's data entity state: whether the entity came from the database, and its change flags.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {

	private boolean fromDatabase;

	private boolean bizChanged;

	private boolean removedItems;

	private final Set<Integer> changedOrdinals = new HashSet<>();

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	public void setBizChanged(boolean bizChanged) {
		this.bizChanged = bizChanged;
		if (!bizChanged) {
			changedOrdinals.clear();
		}
	}

	public void setBizChanged(int ordinal, boolean changed) {
		if (changed) {
			changedOrdinals.add(ordinal);
		} else {
			changedOrdinals.remove(ordinal);
		}
	}

	public void setRemovedItems(boolean removedItems) {
		this.removedItems = removedItems;
	}
}
