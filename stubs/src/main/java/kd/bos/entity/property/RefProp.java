// Stand-in for the platform's reference property: a property of the referenced base data that a field carries along.
package kd.bos.entity.property;

import java.io.Serializable;

public class RefProp implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public RefProp(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
