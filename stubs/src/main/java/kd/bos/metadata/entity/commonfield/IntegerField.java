// Stand-in for the platform's integer designer field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.metadata.entity.FieldFeatures;

public class IntegerField extends Field<DecimalProp> {

	private static final long serialVersionUID = 1L;

	private final FieldFeatures features = new FieldFeatures();

	public FieldFeatures getFeatures() {
		return features;
	}

	@Override
	protected DecimalProp createDynamicProperty() {
		return new IntegerProp();
	}

	@Override
	protected FieldEdit createServerEditor() {
		return new IntegerEdit();
	}
}
