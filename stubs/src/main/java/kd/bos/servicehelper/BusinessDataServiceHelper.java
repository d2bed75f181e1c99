// Stand-in for the platform's business data service: loads and makes entities through the store; the field list of a load is not needed, every property is read.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

	private static List<DynamicObject> query(String entity, QFilter[] filters) {
		return Store.load(EntityMetadataCache.getDataEntityType(entity), filters, null);
	}

	private static DynamicObject first(List<DynamicObject> objs) {
		return objs.isEmpty() ? null : objs.get(0);
	}

	/** The entities by key, in order. */
	public static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
		Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
		for (DynamicObject obj : objs) {
			byPk.put(obj.getPkValue(), obj);
		}
		return byPk;
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	public static DynamicObject newDynamicObject(String entity, boolean withDefaults, OperateOption option) {
		return newDynamicObject(entity);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return query(entity, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return Store.load(type, new QFilter[] {new QFilter(type.getPrimaryKey().getName(), "in", pks)}, null).toArray(new DynamicObject[0]);
	}

	/**
	 * No cache is involved here: every call reads the store afresh, whereas the platform's helper
	 * can answer from its cache of loaded data.
	 */
	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return byPk(load(entity, null, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
		return loadFromCache(entity, filters);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		return first(Store.load(type, new QFilter[] {new QFilter(type.getPrimaryKey().getName(), "=", pk)}, null));
	}

	public static DynamicObject loadSingle(String entity, QFilter[] filters) {
		return first(query(entity, filters));
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, filters);
	}

	/**
	 * This also reads the store directly on each call rather than from a cache, unlike the
	 * platform's helper.
	 */
	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, filters);
	}
}
