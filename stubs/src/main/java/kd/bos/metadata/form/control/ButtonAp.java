// Stand-in for the platform's button designer metadata.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Button;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Button> {

	private static final long serialVersionUID = 1L;

	@Override
	protected Button createRuntimeControl() {
		return new Button();
	}
}
