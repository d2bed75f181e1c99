// Stand-in for the platform's dynamic object type: a name, a table (alias) and properties found by name case-insensitively.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectType implements IDataEntityType, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String alias;

	private String dbRouteKey;

	private boolean dbIgnore;

	private IDataEntityType parent;

	private final List<DynamicProperty> properties = new ArrayList<>();

	private final Map<String, DynamicProperty> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The table; the type's name when no alias is set. */
	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDisplayName() {
		return name;
	}

	public String getExtendName() {
		return name;
	}

	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	public void addProperty(IDataEntityProperty property) {
		DynamicProperty prop = (DynamicProperty) property;
		prop.setParent(this, properties.size());
		properties.add(prop);
		byName.put(prop.getName(), prop);
		DynamicObjectType itemType = prop.getItemType();
		if (itemType != null) {
			itemType.setParent(this);
		}
		prop.addedTo(this);
	}

	public void registerSimpleProperty(DynamicSimpleProperty property) {
		addProperty(property);
	}

	public List<DynamicProperty> getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		return byName.get(name);
	}

	public ISimpleProperty getPrimaryKey() {
		for (DynamicProperty prop : properties) {
			if (prop instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) prop).isPrimaryKey()) {
				return (ISimpleProperty) prop;
			}
		}
		return null;
	}
}
