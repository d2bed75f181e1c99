// Stand-in for the platform's data reader: loads entities by key through the store.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

	public static Map<Object, DynamicObject> loadFromCache(Object[] ids, DynamicObjectType type) {
		return BusinessDataServiceHelper.byPk(BusinessDataServiceHelper.load(ids, type));
	}
}
