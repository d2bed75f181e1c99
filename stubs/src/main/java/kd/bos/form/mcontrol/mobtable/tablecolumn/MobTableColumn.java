// Stand-in for the platform's mobile table column: a column of a mobile table bound to a field, which sends the client its cell editor when the page binds.
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

public class MobTableColumn extends Control {

	private String mobTableField;

	public String getMobTableField() {
		return mobTableField;
	}

	public void setMobTableField(String mobTableField) {
		this.mobTableField = mobTableField;
	}

	/** The client editor of the column's cells. */
	protected Map<String, Object> createEditor() {
		Map<String, Object> editor = new HashMap<>();
		editor.put("id", getKey());
		editor.put("field", mobTableField);
		return editor;
	}

	@Override
	public void bindData(BindingContext ctx) {
		getView().updateControlMetadata(getKey(), Map.of("editor", createEditor()));
	}
}
