// Stand-in for the platform's form plugin: a class of the form's metadata, told of the view's events.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;

public abstract class AbstractFormPlugin {

	private IFormView view;

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
	}
}
