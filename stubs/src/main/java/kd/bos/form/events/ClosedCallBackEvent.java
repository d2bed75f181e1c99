// Stand-in for the platform's closed call-back event: the parent view, the action id and what the closed form returned.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class ClosedCallBackEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final IFormView view;

	private final String actionId;

	private final Object returnData;

	public ClosedCallBackEvent(IFormView view, String actionId, Object returnData) {
		super(view == null ? new Object() : view);
		this.view = view;
		this.actionId = actionId;
		this.returnData = returnData;
	}

	public IFormView getView() {
		return view;
	}

	public String getActionId() {
		return actionId;
	}

	public Object getReturnData() {
		return returnData;
	}
}
