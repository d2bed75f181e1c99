// Stand-in for the platform's field features: whether a field's value is copied with its bill.
package kd.bos.metadata.entity;

import java.io.Serializable;

public class FieldFeatures implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean copyable = true;

	public boolean isCopyable() {
		return copyable;
	}

	public void setCopyable(boolean copyable) {
		this.copyable = copyable;
	}
}
