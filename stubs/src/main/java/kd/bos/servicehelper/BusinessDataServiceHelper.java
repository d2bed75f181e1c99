// Stand-in for the platform's business data service: loads and makes entities through the store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

	public static DynamicObject loadSingle(Object pk, String entity) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		return first(Store.load(type, new QFilter[] {new QFilter(type.getPrimaryKey().getName(), "=", pk)}, null));
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return first(Store.load(EntityMetadataCache.getDataEntityType(entity), filters, null));
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingleFromCache(entity, filters);
	}

	private static DynamicObject first(List<DynamicObject> objs) {
		return objs.isEmpty() ? null : objs.get(0);
	}
}
