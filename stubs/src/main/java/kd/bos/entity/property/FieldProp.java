// Stand-in for the platform's field property: the runtime property of a designer field, stored in its column.
package kd.bos.entity.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;

public class FieldProp extends DynamicSimpleProperty {

	private static final long serialVersionUID = 1L;

	protected String compareGroupID = "0";

	public boolean isAnalysisField() {
		return true;
	}

	public int getDbType() {
		return java.sql.Types.VARCHAR;
	}

	public String getClientType() {
		return "text";
	}

	/** The field's node in the list designer's field tree. */
	public Map<String, Object> createEntityTreeNode(EntityTreeNode parent) {
		Map<String, Object> node = new HashMap<>();
		node.put("Id", getName());
		node.put("ParentId", parent == null ? null : parent.getId());
		return node;
	}

	/** How a list shows the field's column. */
	public AbstractColumnDesc getListColumnDesc(ListField col) {
		return null;
	}

	/** Gives a new row its default value; a plain field has none. */
	public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
	}

	/** Sets the value as the model's setValue does. */
	public void setFieldValue(IDataModel model, Object dataEntity, Object value) {
		setValueFast(dataEntity, value);
	}
}
