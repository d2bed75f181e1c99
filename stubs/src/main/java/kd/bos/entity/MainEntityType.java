// Stand-in for the platform's main entity type: a form's or a system entity's type, with its entries' types below it.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends DynamicObjectType {

	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The field properties of the header and of every entry, by name. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		collectFields(this, fields);
		return fields;
	}

	private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
		for (DynamicProperty prop : type.getProperties()) {
			if (prop instanceof FieldProp) {
				fields.put(prop.getName(), prop);
			} else if (prop.getItemType() != null) {
				collectFields(prop.getItemType(), fields);
			}
		}
	}
}
