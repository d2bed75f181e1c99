// Stand-in for the platform's base-data entity type: a main entity type with a name property.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

	private static final long serialVersionUID = 1L;

	private String nameProperty = "name";

	public String getNameProperty() {
		return nameProperty;
	}
}
