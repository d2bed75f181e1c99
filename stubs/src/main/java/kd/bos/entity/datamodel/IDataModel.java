// Stand-in for the platform's data model: the one data entity of an open form, its entries and rows; kd.bos.mvc.bill.BillModel implements it.
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

	DynamicObject getDataEntity();

	MainEntityType getDataEntityType();

	IDataEntityProperty getProperty(String name);

	Object getValue(String name);

	Object getValue(String name, int row);

	void setValue(String name, Object value);

	void setValue(String name, Object value, int row);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int getEntryCurrentRowIndex(String entryKey);

	Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] ids);
}
