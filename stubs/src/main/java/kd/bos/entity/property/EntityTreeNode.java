// Stand-in for the platform's entity tree node: a node of the tree of an entity's fields, as list designers show it.
package kd.bos.entity.property;

public class EntityTreeNode {

	private final String id;

	public EntityTreeNode(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
