// Stand-in for the platform's user designer field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.UserProp;
import kd.bos.metadata.entity.commonfield.Field;

public class UserField extends Field<BasedataProp> {

	private static final long serialVersionUID = 1L;

	@Override
	protected BasedataProp createDynamicProperty() {
		return new UserProp();
	}
}
