// Stand-in for the platform's data writer: writes entities through the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

	public static Object[] save(MainEntityType type, DynamicObject[] objs) {
		return SaveServiceHelper.save(objs);
	}
}
