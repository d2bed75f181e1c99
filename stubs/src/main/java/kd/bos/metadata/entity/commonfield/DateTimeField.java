// Stand-in for the platform's date-time designer field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateTimeField extends Field<DateTimeProp> {

	private static final long serialVersionUID = 1L;

	@Override
	protected DateTimeProp createDynamicProperty() {
		return new DateTimeProp();
	}
}
