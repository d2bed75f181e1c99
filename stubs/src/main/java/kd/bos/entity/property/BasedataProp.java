// Stand-in for the platform's base-data property: a reference to a row of another entity; its id is kept in the companion property <name>_id, in this property's column.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends FieldProp {

	private static final long serialVersionUID = 1L;

	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public Object getComplexType() {
		return EntityMetadataCache.getDataEntityType(baseEntityId);
	}

	@Override
	public Class<?> getPropertyType() {
		return DynamicObject.class;
	}

	private DynamicProperty idProperty(Object dataEntity) {
		return ((DynamicObject) dataEntity).getDataEntityType().getProperty(getName() + "_id");
	}

	/** The referenced row, loaded by the kept id on first use. */
	@Override
	public Object getValueFast(Object dataEntity) {
		Object value = super.getValueFast(dataEntity);
		Object id = idProperty(dataEntity).getValueFast(dataEntity);
		if (value == null && id != null) {
			value = BusinessDataServiceHelper.loadSingle(id, baseEntityId);
			super.setValueFast(dataEntity, value);
		}
		return value;
	}

	@Override
	public void setValueFast(Object dataEntity, Object value) {
		super.setValueFast(dataEntity, value);
		idProperty(dataEntity).setValueFast(dataEntity, value == null ? null : ((DynamicObject) value).getPkValue());
	}

	@Override
	protected void addedTo(DynamicObjectType type) {
		LongProp id = new LongProp();
		id.setName(getName() + "_id");
		id.setAlias(getAlias());
		type.addProperty(id);
	}
}
