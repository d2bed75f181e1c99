// Stand-in for the platform's collection property: the rows of an entry, kept in the item type's table.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType itemType;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		setName(name);
		this.itemType = itemType;
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}
}
