// Stand-in for the platform's container designer metadata: how the container grows in its parent.
package kd.bos.metadata.form;

import kd.bos.form.container.Container;

public abstract class ContainerAp<T extends Container> extends ControlAp<T> {

	private static final long serialVersionUID = 1L;

	private int grow = 1;

	public int getGrow() {
		return grow;
	}

	public void setGrow(int grow) {
		this.grow = grow;
	}

	@Override
	public java.util.Map<String, Object> createControl() {
		java.util.Map<String, Object> ctl = super.createControl();
		ctl.put("grow", getGrow());
		return ctl;
	}
}
