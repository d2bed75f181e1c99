// Stand-in for the platform's bill data model: a new bill with its fields' default values, or one loaded by key; a field of an entry is read and set on a row of that entry.
package kd.bos.mvc.bill;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel implements IDataModel {

	private final MainEntityType type;

	private final Map<String, Integer> currentRows = new LinkedHashMap<>();

	private DynamicObject dataEntity;

	public BillModel(MainEntityType type) {
		this.type = type;
	}

	public void createNewData() {
		dataEntity = new DynamicObject(type);
		applyDefaults(dataEntity);
	}

	private void applyDefaults(DynamicObject row) {
		for (DynamicProperty prop : row.getDataEntityType().getProperties()) {
			if (prop instanceof FieldProp) {
				((FieldProp) prop).applyDefaultValue(this, row, -1);
			}
		}
	}

	public void load(Object pk) {
		dataEntity = BusinessDataServiceHelper.loadSingle(pk, type.getName());
		if (dataEntity == null) {
			throw new IllegalArgumentException("no " + type.getName() + " " + pk);
		}
	}

	/** Adds a row with its fields' default values to an entry, and makes it the entry's current row. */
	public DynamicObject createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		applyDefaults(row);
		rows.add(row);
		currentRows.put(entryKey, rows.size() - 1);
		return row;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	/** The property by name, on the header or on an entry. */
	@Override
	public IDataEntityProperty getProperty(String name) {
		return findProperty(type, name);
	}

	private static DynamicProperty findProperty(DynamicObjectType owner, String name) {
		DynamicProperty prop = owner.getProperty(name);
		for (int i = 0; prop == null && i < owner.getProperties().size(); i++) {
			DynamicObjectType item = owner.getProperties().get(i).getItemType();
			prop = item == null || owner.getProperties().get(i) instanceof FieldProp ? null : findProperty(item, name);
		}
		return prop;
	}

	/** The entity that holds the property: the header, or the row of its entry. */
	private DynamicObject owner(IDataEntityProperty prop, int row) {
		if (prop.getParent() == type) {
			return dataEntity;
		}
		return getEntryRowEntity(((DynamicObjectType) prop.getParent()).getName(), row);
	}

	@Override
	public Object getValue(String name) {
		return getValue(name, getEntryRowIndex(name));
	}

	@Override
	public Object getValue(String name, int row) {
		IDataEntityProperty prop = getProperty(name);
		return ((DynamicProperty) prop).getValueFast(owner(prop, row));
	}

	@Override
	public void setValue(String name, Object value) {
		setValue(name, value, getEntryRowIndex(name));
	}

	@Override
	public void setValue(String name, Object value, int row) {
		IDataEntityProperty prop = getProperty(name);
		if (prop instanceof FieldProp) {
			((FieldProp) prop).setFieldValue(this, owner(prop, row), value);
		} else {
			((DynamicProperty) prop).setValueFast(owner(prop, row), value);
		}
	}

	private int getEntryRowIndex(String name) {
		IDataEntityProperty prop = getProperty(name);
		return prop.getParent() == type ? -1 : getEntryCurrentRowIndex(((DynamicObjectType) prop.getParent()).getName());
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		DynamicProperty prop = (DynamicProperty) getProperty(entryKey);
		if (prop.getParent() == type) {
			return (DynamicObjectCollection) prop.getValueFast(dataEntity);
		}
		String parent = prop.getParent().getName();
		DynamicObjectCollection parentRows = getEntryEntity(parent);
		int row = getEntryCurrentRowIndex(parent);
		// A sub-entry of no row has no rows.
		return row < parentRows.size() ? (DynamicObjectCollection) prop.getValueFast(parentRows.get(row))
				: new DynamicObjectCollection(prop.getItemType(), null);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		return getEntryEntity(entryKey).get(row);
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		return currentRows.getOrDefault(entryKey, 0);
	}

	@Override
	public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType refType, Object[] ids) {
		Map<Object, DynamicObject> byId = new LinkedHashMap<>();
		for (DynamicObject obj : BusinessDataServiceHelper.load(ids, refType)) {
			byId.put(obj.getPkValue().toString(), obj);
		}
		Map<Object, DynamicObject> ordered = new LinkedHashMap<>();
		for (Object id : ids) {
			DynamicObject obj = byId.get(id.toString());
			if (obj != null) {
				ordered.put(obj.getPkValue(), obj);
			}
		}
		return ordered;
	}
}
