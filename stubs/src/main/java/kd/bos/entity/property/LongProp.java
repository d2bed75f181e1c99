// Stand-in for the platform's long property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {

	private static final long serialVersionUID = 1L;

	public LongProp() {
		super(null, Long.class);
	}
}
