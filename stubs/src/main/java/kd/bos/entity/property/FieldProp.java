// Stand-in for the platform's field property: the runtime property of a designer field, stored in its column.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.IDataModel;

public class FieldProp extends DynamicSimpleProperty {

	private static final long serialVersionUID = 1L;

	/** Gives a new row its default value; a plain field has none. */
	public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
	}

	/** Sets the value as the model's setValue does. */
	public void setFieldValue(IDataModel model, Object dataEntity, Object value) {
		setValueFast(dataEntity, value);
	}
}
