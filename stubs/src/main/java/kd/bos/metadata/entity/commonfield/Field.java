// Stand-in for the platform's designer field: gives the runtime property, the client editor and the server editor.
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T extends FieldProp> extends EntityItem<T> {

	private static final long serialVersionUID = 1L;

	protected int defValueType;

	private String fieldName;

	/** The column; the key when none is set. */
	public String getFieldName() {
		return fieldName == null ? getKey() : fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getFieldDBType() {
		return java.sql.Types.VARCHAR;
	}

	public int getFieldLen() {
		return 0;
	}

	/** The field's node in the list designer's field tree. */
	public Map<String, Object> createEntityTreeNode() {
		Map<String, Object> node = new HashMap<>();
		node.put("Id", getKey());
		return node;
	}

	public String getLock() {
		return "";
	}

	protected abstract T createDynamicProperty();

	protected void setDynamicProperty(T prop) {
		prop.setName(getKey());
		prop.setAlias(getFieldName());
	}

	/** What the entity type's builder calls: the property made and set from this field. */
	public T buildDynamicProperty() {
		T prop = createDynamicProperty();
		setDynamicProperty(prop);
		return prop;
	}

	public Map<String, Object> createEditor() {
		Map<String, Object> editor = new HashMap<>();
		editor.put("id", getKey());
		editor.put("lock", getLock());
		return editor;
	}

	protected FieldEdit createServerEditor() {
		return new FieldEdit();
	}

	protected void setServerEditorProperties(FieldEdit editor) {
		editor.setKey(getKey());
		editor.setFieldKey(getKey());
	}

	/** What the view calls: the server editor that it holds under this field's key. */
	public FieldEdit buildServerEditor() {
		FieldEdit editor = createServerEditor();
		setServerEditorProperties(editor);
		return editor;
	}
}
