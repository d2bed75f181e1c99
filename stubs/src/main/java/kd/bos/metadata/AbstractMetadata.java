// Stand-in for the platform's metadata base: an id and a key (number).
package kd.bos.metadata;

import java.io.Serializable;

public abstract class AbstractMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String key;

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
}
