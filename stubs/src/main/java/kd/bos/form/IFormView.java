// Stand-in for the platform's form view: the open page with its controls and services; kd.bos.stub.FormView implements it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

	<T> T getService(Class<T> type);

	<T> T getControl(String key);

	IDataModel getModel();

	IPageCache getPageCache();

	String getPageId();

	FormShowParameter getFormShowParameter();
}
