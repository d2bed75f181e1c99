// Stand-in for the platform's multi-value base-data property: rows of its item type (in the field's own table), each referring to one base-data row.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends FieldProp {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType itemType;

	public MulBasedataProp() {
	}

	public MulBasedataProp(String name, DynamicObjectType itemType) {
		setName(name);
		this.itemType = itemType;
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	/** The item type's base-data property, that refers to the base data. */
	public BasedataProp getRefBaseProp() {
		for (DynamicProperty prop : itemType.getProperties()) {
			if (prop instanceof BasedataProp) {
				return (BasedataProp) prop;
			}
		}
		return null;
	}

	/** Marks the entity changed. */
	public void onPropertyChanged(DynamicObject dataEntity, Object newValue, Object oldValue) {
		dataEntity.getDataEntityState().setBizChanged(getOrdinal(), true);
	}
}
