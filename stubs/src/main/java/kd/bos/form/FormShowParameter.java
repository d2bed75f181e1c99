// Stand-in for the platform's form show parameter: which form to open, how, with what custom parameters, and who is told when it closes.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FormShowParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String formId;

	private String parentPageId;

	private String serviceAppId;

	private final OpenStyle openStyle = new OpenStyle();

	private final Map<String, Object> customParams = new HashMap<>();

	private CloseCallBack closeCallBack;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public FormConfig getFormConfig() {
		return FormMetadataCache.getFormConfig(formId);
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getServiceAppId() {
		return serviceAppId;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> params) {
		customParams.putAll(params);
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}
}
