// Stand-in for the platform's field editor: the runtime control bound to one field of the model.
package kd.bos.form.field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

	private String fieldKey;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	/** The field's value on the bound row. */
	public Object getFieldValue(BindingContext ctx) {
		return ((DynamicObject) ctx.getDataEntity()).get(fieldKey);
	}

	/** What the client shows of the field. */
	public Object getBindingValue(BindingContext ctx) {
		return getFieldValue(ctx);
	}

	/** Sets the value that the client posted back on the model: on the header, or on a row. */
	public void postBack(Object value, int rowIndex, int parentRowIndex) {
		if (rowIndex < 0) {
			getModel().setValue(fieldKey, value);
		} else {
			getModel().setValue(fieldKey, value, rowIndex);
		}
	}
}
