// Stand-in for the platform's collection of data entities: the rows of an entry or of a multi-value field.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType type;

	private Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}
}
