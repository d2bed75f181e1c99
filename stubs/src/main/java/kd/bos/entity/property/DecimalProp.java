// Stand-in for the platform's decimal property.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

	private static final long serialVersionUID = 1L;

	@Override
	public Class<?> getPropertyType() {
		return BigDecimal.class;
	}
}
