// Stand-in for the platform's entry type: the row type of an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

	private static final long serialVersionUID = 1L;

	public EntryType(String name) {
		super(name);
	}
}
