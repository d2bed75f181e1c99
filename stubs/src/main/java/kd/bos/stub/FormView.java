// Stand-in for the platform's form view: one open page built from a registered form's metadata, with its data model, page cache, show parameter, runtime controls (from the control designer items and the fields) and recording client.
package kd.bos.stub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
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

	public FormView(FormMetadata meta, FormShowParameter showParameter, IDataModel model) {
		this.showParameter = showParameter;
		this.model = model;
		for (ControlAp<?> ap : meta.getItems()) {
			addControl(ap.buildRuntimeControl());
		}
		if (meta.getEntityMetadata() != null) {
			for (Entity<?, ?> entity : meta.getEntityMetadata().getEntitys()) {
				for (EntityItem<?> item : entity.getItems()) {
					if (item instanceof Field) {
						addControl(((Field<?>) item).buildServerEditor());
					}
				}
			}
		}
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
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	public ClientRecorder getClient() {
		return client;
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
