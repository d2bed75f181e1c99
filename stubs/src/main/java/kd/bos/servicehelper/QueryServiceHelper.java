// Stand-in for the platform's query service: the matching entities through the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
		rows.addAll(Store.load(type, filters, null));
		return rows;
	}
}
