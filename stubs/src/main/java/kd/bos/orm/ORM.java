// Stand-in for the platform's ORM: reads, writes and deletes entities through the store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.stub.Store;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public IDataEntityType getDataEntityType(String entity) {
		return EntityMetadataCache.getDataEntityType(entity);
	}

	public long[] genLongIds(String entity, int count) {
		return DB.genLongIds(entity, count);
	}

	public long[] genLongIds(DynamicObjectType type, int count) {
		return DB.genLongIds(type.getName(), count);
	}

	public DynamicObjectCollection getByFilter(String entity, QFilter[] filters) {
		return getByFilter(entity, filters, null);
	}

	public DynamicObjectCollection getByFilter(String entity, QFilter[] filters, String orderBy) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
		rows.addAll(Store.load(type, filters, orderBy));
		return rows;
	}

	/** The values of the comma-separated fields of each matching entity, up to top rows (all when top is negative). */
	public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top,
			WithEntityEntryDistinctable distinct) {
		List<Row> rows = new ArrayList<>();
		for (DynamicObject obj : Store.load(EntityMetadataCache.getDataEntityType(entity), filters, orderBy)) {
			if (top >= 0 && rows.size() == top) {
				break;
			}
			List<Object> values = new ArrayList<>();
			for (String field : fields.split(",")) {
				values.add(obj.get(field.trim()));
			}
			rows.add(values::get);
		}
		return new DataSet() {
			@Override
			public Iterator<Row> iterator() {
				return rows.iterator();
			}

			@Override
			public void close() {
			}
		};
	}

	public int delete(String entity, QFilter[] filters) {
		return Store.delete(EntityMetadataCache.getDataEntityType(entity), filters);
	}

	public void update(List<DynamicObject> objs) {
		Store.save(objs.toArray(new DynamicObject[0]));
	}

	public void update(DynamicObject obj) {
		Store.save(new DynamicObject[] {obj});
	}
}
