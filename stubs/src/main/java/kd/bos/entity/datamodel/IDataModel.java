// Stand-in for the platform's data model: the one data entity of an open form; kd.bos.mvc.bill.BillModel implements it.
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

	DynamicObject getDataEntity();

	MainEntityType getDataEntityType();

	Object getValue(String name);

	void setValue(String name, Object value);

	Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] ids);
}
