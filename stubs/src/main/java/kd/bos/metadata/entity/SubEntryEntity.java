// Stand-in for the platform's sub-entry designer item: an entry inside the rows of another entry.
package kd.bos.metadata.entity;

public class SubEntryEntity extends Entity<Object, Object> {

	private static final long serialVersionUID = 1L;

	private String parentEntryId;

	public String getParentEntryId() {
		return parentEntryId;
	}

	public void setParentEntryId(String parentEntryId) {
		this.parentEntryId = parentEntryId;
	}
}
