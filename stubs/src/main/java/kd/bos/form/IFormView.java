// Stand-in for the platform's form view: the open page with its model, controls and services; kd.bos.stub.FormView implements it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

	<T> T getService(Class<T> type);

	<T> T getControl(String key);

	IDataModel getModel();

	IPageCache getPageCache();

	String getPageId();

	String getEntityId();

	FormShowParameter getFormShowParameter();

	IFormView getParentView();

	IFormView getViewNoPlugin(String pageId);

	void showForm(FormShowParameter parameter);

	void showTipNotification(String msg);

	void showTipNotification(String msg, Integer duration);

	void showErrorNotification(String msg);

	void setEnable(Boolean enable, String... keys);

	void setVisible(Boolean visible, String... keys);

	void updateControlMetadata(String key, Map<String, Object> meta);

	void updateView();

	void updateView(String key);

	void updateView(String key, int row);
}
