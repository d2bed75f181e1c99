// Stand-in for the platform's simple dynamic property: one value in one column.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

	private static final long serialVersionUID = 1L;

	private boolean primaryKey;

	private Class<?> propertyType = String.class;

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name, Class<?> propertyType) {
		setName(name);
		this.propertyType = propertyType;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	/** An unset number reads as zero and an unset boolean as false, as the platform's properties default. */
	@Override
	public Object getValueFast(Object dataEntity) {
		Object value = super.getValueFast(dataEntity);
		if (value != null) {
			return value;
		}
		if (propertyType == Long.class) {
			return 0L;
		}
		if (propertyType == Integer.class) {
			return 0;
		}
		if (propertyType == BigDecimal.class) {
			return BigDecimal.ZERO;
		}
		return propertyType == Boolean.class ? Boolean.FALSE : null;
	}

	/** Keeps the value in the property's type, as the ORM would read it back: numbers, dates from epoch milliseconds, texts. */
	@Override
	public void setValueFast(Object dataEntity, Object value) {
		super.setValueFast(dataEntity, value == null ? null : convert(value, getPropertyType()));
	}

	private static Object convert(Object value, Class<?> type) {
		if (type == String.class && !(value instanceof String)) {
			return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
		}
		if (type == LocaleString.class && !(value instanceof LocaleString)) {
			return value instanceof Map ? value : new LocaleString(value.toString());
		}
		if (type == Long.class && !(value instanceof Long)) {
			return value instanceof Number ? (Object) ((Number) value).longValue() : (Object) Long.valueOf(value.toString());
		}
		if (type == Integer.class && !(value instanceof Integer)) {
			return value instanceof Number ? (Object) ((Number) value).intValue() : (Object) Integer.valueOf(value.toString());
		}
		if (type == Date.class && value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		return type == BigDecimal.class && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value;
	}
}
