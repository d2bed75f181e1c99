// Stand-in for the platform's simple dynamic property: one value in one column.
package kd.bos.dataentity.metadata.dynamicobject;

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
}
