// Stand-in for the platform's control designer metadata: gives the client description and the runtime control.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T extends Control> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	private LocaleString name;

	protected FormMetadata formMetadata;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public void setFormMetadata(FormMetadata formMetadata) {
		this.formMetadata = formMetadata;
	}

	public Map<String, Object> createControl() {
		Map<String, Object> ctl = new HashMap<>();
		ctl.put("id", key);
		return ctl;
	}

	protected abstract T createRuntimeControl();

	/** What the view calls to build the control that it holds under this key. */
	public T buildRuntimeControl() {
		T control = createRuntimeControl();
		control.setKey(key);
		return control;
	}
}
