// Stand-in for the platform's list column description: how a list shows one field's column.
package kd.bos.entity.list.column;

import kd.bos.entity.property.FieldProp;

public abstract class AbstractColumnDesc {

	private final String key;

	private final FieldProp fieldProp;

	protected AbstractColumnDesc(String key, FieldProp fieldProp) {
		this.key = key;
		this.fieldProp = fieldProp;
	}

	public String getKey() {
		return key;
	}

	public FieldProp getFieldProp() {
		return fieldProp;
	}
}
