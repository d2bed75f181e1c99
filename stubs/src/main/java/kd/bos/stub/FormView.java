// Stand-in for the platform's form view: one open page built from a registered form's metadata, with its data model, page cache, show parameter, runtime controls (from the control designer items and the fields, an entry's field editors on the grid of that entry), plugins and recording client; the forms it shows are recorded, and closing one plays its close call-back.
package kd.bos.stub;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class FormView implements IFormView {

	private final String pageId = UUID.randomUUID().toString().replace("-", "");

	private final FormShowParameter showParameter;

	private final PageCache pageCache = new PageCache();

	private final ClientRecorder client = new ClientRecorder();

	private final Map<String, Control> controls = new LinkedHashMap<>();

	private final IDataModel model;

	private final List<FormShowParameter> shownForms = new ArrayList<>();

	private final List<AbstractFormPlugin> plugins = new ArrayList<>();

	public FormView(FormMetadata meta, FormShowParameter showParameter, IDataModel model) {
		this.showParameter = showParameter;
		this.model = model;
		for (ControlAp<?> ap : meta.getItems()) {
			ap.setFormMetadata(meta);
			addControl(ap.buildRuntimeControl());
		}
		if (meta.getEntityMetadata() != null) {
			for (Entity<?, ?> entity : meta.getEntityMetadata().getEntitys()) {
				for (EntityItem<?> item : entity.getItems()) {
					if (item instanceof Field) {
						FieldEdit editor = ((Field<?>) item).buildServerEditor();
						if (editor instanceof MulBasedataEdit && controls.get(entity.getKey()) instanceof EntryGrid) {
							((MulBasedataEdit) editor).setEntryGrid((EntryGrid) controls.get(entity.getKey()));
						}
						addControl(editor);
					}
				}
			}
		}
		for (Plugin plugin : meta.getPlugins()) {
			AbstractFormPlugin instance = (AbstractFormPlugin) TypesContainer.createInstance(plugin.getClassName());
			instance.setView(this);
			plugins.add(instance);
		}
	}

	/** The form's plugins, made for this view. */
	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	private void addControl(Control control) {
		control.setView(this);
		controls.put(control.getKey(), control);
	}

	@Override
	public <T> T getService(Class<T> type) {
		if (type.isInstance(client)) {
			return type.cast(client);
		}
		return type.isInstance(pageCache) ? type.cast(pageCache) : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public String getPageId() {
		return pageId;
	}

	@Override
	public String getEntityId() {
		return model == null ? showParameter.getFormId() : model.getDataEntityType().getName();
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	public IFormView getParentView() {
		return Forms.view(showParameter.getParentPageId());
	}

	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return Forms.view(pageId);
	}

	public ClientRecorder getClient() {
		return client;
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		parameter.setParentPageId(pageId);
		shownForms.add(parameter);
		client.record("showForm", parameter.getFormId(), "showType", parameter.getOpenStyle().getShowType(), "customParams",
				parameter.getCustomParams());
	}

	/** The forms shown from this page, in order. */
	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	/** Closes a form shown from this page with what it returns, as its close call-back asks. */
	public void closeShownForm(FormShowParameter shown, Object returnData) throws ReflectiveOperationException {
		CloseCallBack callBack = shown.getCloseCallBack();
		if (callBack == null) {
			return;
		}
		ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
		Object receiver = callBack.getClassName() != null ? TypesContainer.createInstance(callBack.getClassName())
				: getControl(callBack.getControlKey());
		if (receiver instanceof ICloseCallBack) {
			((ICloseCallBack) receiver).closedCallBack(event);
		} else {
			Method method = receiver.getClass().getMethod("closedCallBack", ClosedCallBackEvent.class);
			method.invoke(receiver, event);
		}
	}

	@Override
	public void showTipNotification(String msg) {
		client.record("showTipNotification", null, "msg", msg);
	}

	/**
	 * The duration is dropped, and the recorded action carries only the message, whereas the
	 * platform's view passes the duration on to the client.
	 */
	@Override
	public void showTipNotification(String msg, Integer duration) {
		showTipNotification(msg);
	}

	@Override
	public void showErrorNotification(String msg) {
		client.record("showErrorNotification", null, "msg", msg);
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		client.record("setEnable", null, "value", enable, "keys", Arrays.asList(keys));
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		client.record("setVisible", null, "value", visible, "keys", Arrays.asList(keys));
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> meta) {
		client.record("updateControlMetadata", key, "meta", meta);
	}

	@Override
	public void updateView() {
		for (String key : controls.keySet()) {
			updateView(key);
		}
	}

	@Override
	public void updateView(String key) {
		updateView(key, -1);
	}

	/** Binds the control again: a field editor sends the client its value on the header, or on the row (each row of its entry when none is given). */
	@Override
	public void updateView(String key, int row) {
		Control control = controls.get(key);
		if (control instanceof FieldEdit) {
			String field = ((FieldEdit) control).getFieldKey();
			IDataEntityType owner = model.getProperty(field).getParent();
			if (owner == model.getDataEntityType()) {
				bindField((FieldEdit) control, model.getDataEntity(), -1);
			} else if (row >= 0) {
				bindField((FieldEdit) control, model.getEntryRowEntity(owner.getName(), row), row);
			} else {
				for (int i = 0; i < model.getEntryEntity(owner.getName()).size(); i++) {
					bindField((FieldEdit) control, model.getEntryRowEntity(owner.getName(), i), i);
				}
			}
		} else if (control != null) {
			control.bindData(new BindingContext(model == null ? null : model.getDataEntity(), 0));
		}
	}

	private void bindField(FieldEdit editor, DynamicObject entity, int row) {
		client.record("updateValue", editor.getKey(), "row", row, "value", editor.getBindingValue(new BindingContext(entity, Math.max(row, 0))));
	}

	private static class PageCache implements IPageCache {

		private final Map<String, String> values = new HashMap<>();

		@Override
		public String get(String key) {
			return values.get(key);
		}

		@Override
		public void put(String key, String value) {
			values.put(key, value);
		}

		@Override
		public void remove(String key) {
			values.remove(key);
		}
	}
}
