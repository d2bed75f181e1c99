// Stand-in for the platform's entity designer item: an id, a key and the entity metadata it belongs to.
package kd.bos.metadata.entity;

import java.io.Serializable;

public abstract class EntityItem<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String key;

	protected EntityMetadata entityMetadata;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setEntityMetadata(EntityMetadata entityMetadata) {
		this.entityMetadata = entityMetadata;
	}
}
