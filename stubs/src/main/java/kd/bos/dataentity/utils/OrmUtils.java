// Stand-in for the platform's ORM utilities: copies an entity with its rows.
package kd.bos.dataentity.utils;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {

	/** A copy of the entity and of its rows; with clearPrimaryKeyValue, the copies have no keys. */
	public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		DynamicObject copy = new DynamicObject(source.getDataEntityType());
		for (DynamicProperty prop : source.getDataEntityType().getProperties()) {
			Object value = source.getValueOf(prop);
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) copy.getValueOf(prop);
				for (DynamicObject row : (Collection<DynamicObject>) value) {
					rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
				}
			} else if (!(onlyDbProperty && prop.isDbIgnore())) {
				copy.putValueOf(prop, value);
			}
		}
		if (clearPrimaryKeyValue && source.getDataEntityType().getPrimaryKey() != null) {
			copy.putValueOf((DynamicProperty) source.getDataEntityType().getPrimaryKey(), null);
		}
		return copy;
	}
}
