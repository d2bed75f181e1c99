// Stand-in for the platform's runtime control: a key on a view, talking to the client through the view's proxy.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class Control {

	protected String key;

	protected IFormView view;

	protected IClientViewProxy clientViewProxy;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
		this.clientViewProxy = view == null ? null : view.getService(IClientViewProxy.class);
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	/** Shows the bound data on the client; a plain control has none. */
	public void bindData(BindingContext ctx) {
	}

	/** Takes a value that the client posted back; a plain control keeps none. */
	public void postBack(Object value) {
	}
}
