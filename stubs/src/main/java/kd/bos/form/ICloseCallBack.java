// Stand-in for the platform's close call-back receiver.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

	void closedCallBack(ClosedCallBackEvent event);
}
