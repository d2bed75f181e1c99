// Stand-in for the platform's integer property.
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {

	private static final long serialVersionUID = 1L;

	@Override
	public Class<?> getPropertyType() {
		return Integer.class;
	}
}
