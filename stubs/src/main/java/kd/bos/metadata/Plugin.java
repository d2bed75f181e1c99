// Stand-in for the platform's plugin entry of a form's metadata: its key (fpk), class, type and switch.
package kd.bos.metadata;

import java.io.Serializable;

public class Plugin implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fpk;

	private String className;

	private int type;

	private boolean enabled = true;

	public String getFpk() {
		return fpk;
	}

	public void setFpk(String fpk) {
		this.fpk = fpk;
	}

	/** The plugin's class, made for each view of the form. */
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
