// Stand-in for the platform's close call-back: which class (or control) is told when a shown form closes, and under which action id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {

	private static final long serialVersionUID = 1L;

	private String className;

	private String actionId;

	private String controlKey;

	public CloseCallBack() {
	}

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getControlKey() {
		return controlKey;
	}

	public void setControlKey(String controlKey) {
		this.controlKey = controlKey;
	}
}
