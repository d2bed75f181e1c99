// Stand-in for the platform's list field: a column of a list and the field property it shows.
package kd.bos.entity.datamodel;

import kd.bos.entity.property.FieldProp;

public class ListField {

	private final String key;

	private final FieldProp fieldProp;

	public ListField(String key, FieldProp fieldProp) {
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
