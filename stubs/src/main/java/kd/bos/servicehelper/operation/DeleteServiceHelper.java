// Stand-in for the platform's delete service: deletes entities through the store.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

	public static int delete(String entity, QFilter[] filters) {
		return Store.delete(EntityMetadataCache.getDataEntityType(entity), filters);
	}

	public static int delete(MainEntityType type, Object[] pks) {
		return Store.delete(type, new QFilter[] {new QFilter(type.getPrimaryKey().getName(), "in", pks)});
	}
}
