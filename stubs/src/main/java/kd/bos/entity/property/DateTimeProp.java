// Stand-in for the platform's date-time property: a date value; a new row takes the current time.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class DateTimeProp extends FieldProp {

	private static final long serialVersionUID = 1L;

	@Override
	public Class<?> getPropertyType() {
		return Date.class;
	}

	@Override
	public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
		setValueFast(dataEntity, new Date());
	}
}
