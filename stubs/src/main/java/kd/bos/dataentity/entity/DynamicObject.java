// Stand-in for the platform's data entity: values of a DynamicObjectType's properties, found by property name case-insensitively; JSON shows its key.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {

	private final DynamicObjectType type;

	private final Map<DynamicProperty, Object> values = new HashMap<>();

	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObject(DynamicObjectType type, Object pkValue) {
		this(type);
		if (pkValue != null) {
			set(type.getPrimaryKey().getName(), pkValue);
		}
	}

	@JSONField(serialize = false)
	public DynamicObjectType getDataEntityType() {
		return type;
	}

	@JSONField(serialize = false)
	public DataEntityState getDataEntityState() {
		return state;
	}

	@Override
	public Object getPkValue() {
		ISimpleProperty pk = type.getPrimaryKey();
		return pk == null ? null : get(pk.getName());
	}

	private DynamicProperty property(String name) {
		DynamicProperty prop = type.getProperty(name);
		if (prop == null) {
			throw new IllegalArgumentException("property " + name + " is not on " + type.getName());
		}
		return prop;
	}

	public Object get(String name) {
		return property(name).getValueFast(this);
	}

	public Object get(int ordinal) {
		return type.getProperties().get(ordinal).getValueFast(this);
	}

	public Object get(ISimpleProperty prop) {
		return get(prop.getName());
	}

	public void set(String name, Object value) {
		property(name).setValueFast(this, value);
	}

	/** The value that the property keeps on this entity; a collection property's rows are made on first use. */
	public Object getValueOf(DynamicProperty prop) {
		Object value = values.get(prop);
		if (value == null && prop.getItemType() != null) {
			value = new DynamicObjectCollection(prop.getItemType(), this);
			values.put(prop, value);
		}
		return value;
	}

	public void putValueOf(DynamicProperty prop, Object value) {
		values.put(prop, value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public int getInt(String name) {
		Object value = get(name);
		return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}

	public long getLong(String name) {
		Object value = get(name);
		return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public LocaleString getLocaleString(String name) {
		Object value = get(name);
		return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}
}
