// Stand-in for the platform's base-data property: a reference to a row of another entity; its id is kept in the companion property <name>_id, in this property's column.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends FieldProp {

	private static final long serialVersionUID = 1L;

	private String baseEntityId;

	private Class<?> idType = Long.class;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** The type of the referenced rows' key, which the companion id property keeps: Long unless set. */
	public void setIdType(Class<?> idType) {
		this.idType = idType;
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
		if (value == null && id != null && !"0".equals(id.toString())) {
			value = BusinessDataServiceHelper.loadSingle(id, baseEntityId);
			super.setValueFast(dataEntity, value);
		}
		return value;
	}

	/** A row is kept with its id; an id alone is kept, and its row loaded on first use; anything else is kept as it is. */
	@Override
	public void setValueFast(Object dataEntity, Object value) {
		boolean id = value instanceof Number || value instanceof String;
		super.setValueFast(dataEntity, id ? null : value);
		if (value == null || id || value instanceof DynamicObject) {
			idProperty(dataEntity).setValueFast(dataEntity, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}
	}

	@Override
	protected void addedTo(DynamicObjectType type) {
		DynamicSimpleProperty id = new DynamicSimpleProperty(getName() + "_id", idType);
		id.setAlias(getAlias());
		type.addProperty(id);
	}
}
