// Stand-in for the platform's entity metadata: the header entity first, then the entries; EntityMetadataCache builds the runtime type from it.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {

	private static final long serialVersionUID = 1L;

	private String dbRouteKey = "base";

	private final List<Entity<?, ?>> entitys = new ArrayList<>();

	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public List<Entity<?, ?>> getEntitys() {
		return entitys;
	}

	public EntityItem<?> getItemById(String id) {
		for (Entity<?, ?> entity : entitys) {
			if (id.equals(entity.getId())) {
				return entity;
			}
			for (EntityItem<?> item : entity.getItems()) {
				if (id.equals(item.getId())) {
					return item;
				}
			}
		}
		return null;
	}

	public Field<?> getFieldByKey(String key) {
		for (Entity<?, ?> entity : entitys) {
			for (EntityItem<?> item : entity.getItems()) {
				if (item instanceof Field && key.equals(item.getKey())) {
					return (Field<?>) item;
				}
			}
		}
		return null;
	}
}
