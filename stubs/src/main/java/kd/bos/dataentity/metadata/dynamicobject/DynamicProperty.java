// Stand-in for the platform's dynamic property base: name, column alias, owner type and the value's access on a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DynamicProperty implements IDataEntityProperty, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String alias;

	private int ordinal;

	private boolean dbIgnore;

	private DynamicObjectType parent;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The column; the property's name when no alias is set. */
	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	void setParent(DynamicObjectType parent, int ordinal) {
		this.parent = parent;
		this.ordinal = ordinal;
	}

	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	/** The Java type of the value, which also gives its column type. */
	public Class<?> getPropertyType() {
		return String.class;
	}

	/** The type of the rows, for a property that holds a collection; null otherwise. */
	public DynamicObjectType getItemType() {
		return null;
	}

	/** Called once the property is on a type. */
	protected void addedTo(DynamicObjectType type) {
	}

	public Object getValueFast(Object dataEntity) {
		return ((DynamicObject) dataEntity).getValueOf(this);
	}

	public void setValueFast(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).putValueOf(this, value);
	}
}
