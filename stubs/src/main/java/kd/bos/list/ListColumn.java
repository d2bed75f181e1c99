// Stand-in for the platform's list column: the runtime column of a list, showing one field of the entity.
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;

public class ListColumn extends Control {

	private String listFieldKey;

	private IDataEntityProperty srcFieldProp;

	public void setListFieldKey(String listFieldKey) {
		this.listFieldKey = listFieldKey;
	}

	/** The property of the field that the column shows, known once the column is made for an entity. */
	public IDataEntityProperty getSrcFieldProp() {
		return srcFieldProp;
	}

	/** The client description of the column for the entity's list. */
	public Map<String, Object> createColumn(MainEntityType entityType) {
		srcFieldProp = entityType.getAllFields().get(listFieldKey);
		Map<String, Object> column = new HashMap<>();
		column.put("id", getKey());
		column.put("dataIndex", listFieldKey);
		return column;
	}
}
