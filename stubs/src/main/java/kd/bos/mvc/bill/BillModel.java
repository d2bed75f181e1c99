// Stand-in for the platform's bill data model: a new bill with its fields' default values, or one loaded by key.
package kd.bos.mvc.bill;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class BillModel implements IDataModel {

	private final MainEntityType type;

	private DynamicObject dataEntity;

	public BillModel(MainEntityType type) {
		this.type = type;
	}

	public void createNewData() {
		dataEntity = new DynamicObject(type);
		for (DynamicProperty prop : type.getProperties()) {
			if (prop instanceof FieldProp) {
				((FieldProp) prop).applyDefaultValue(this, dataEntity, -1);
			}
		}
	}

	public void load(Object pk) {
		dataEntity = BusinessDataServiceHelper.loadSingle(pk, type.getName());
		if (dataEntity == null) {
			throw new IllegalArgumentException("no " + type.getName() + " " + pk);
		}
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public Object getValue(String name) {
		return dataEntity.get(name);
	}

	@Override
	public void setValue(String name, Object value) {
		DynamicProperty prop = type.getProperty(name);
		if (prop instanceof FieldProp) {
			((FieldProp) prop).setFieldValue(this, dataEntity, value);
		} else {
			dataEntity.set(name, value);
		}
	}

	@Override
	public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType refType, Object[] ids) {
		Map<Object, DynamicObject> byId = new LinkedHashMap<>();
		for (DynamicObject obj : Store.load(refType, new QFilter[] {new QFilter(refType.getPrimaryKey().getName(), "in", ids)}, null)) {
			byId.put(obj.getPkValue(), obj);
		}
		Map<Object, DynamicObject> ordered = new LinkedHashMap<>();
		for (Object id : ids) {
			for (Map.Entry<Object, DynamicObject> entry : byId.entrySet()) {
				if (entry.getKey().toString().equals(id.toString())) {
					ordered.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return ordered;
	}
}
