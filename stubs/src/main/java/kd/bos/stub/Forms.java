// Stand-in for the platform's form registry: the registered forms' metadata by number, and the opening of a view on one.
package kd.bos.stub;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Forms {

	private static final Map<String, FormMetadata> FORMS = new ConcurrentHashMap<>();

	private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

	/** Registers a form; a form whose entity has a table is also listed as an entity object (bos_entityobject). */
	public static void register(FormMetadata meta) {
		FORMS.put(meta.getKey(), meta);
		if (meta.getEntityMetadata() != null && meta.getEntityMetadata().getEntitys().get(0).getTableName() != null) {
			DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
			entity.set("id", meta.getKey());
			entity.set("number", meta.getKey());
			entity.set("name", meta.getKey());
			SaveServiceHelper.save(new DynamicObject[] {entity});
		}
	}

	public static FormMetadata get(String number) {
		return FORMS.get(number);
	}

	public static Collection<FormMetadata> all() {
		return FORMS.values();
	}

	public static FormView open(String number) {
		return open(number, null);
	}

	/** The open view with this page id. */
	public static FormView view(String pageId) {
		return pageId == null ? null : VIEWS.get(pageId);
	}

	/** Opens a new bill, or the saved one with this key. */
	public static FormView open(String number, Object pk) {
		FormShowParameter param = new FormShowParameter();
		param.setFormId(number);
		return open(param, pk);
	}

	/** Opens the form that the parameter names, as showForm asks. */
	public static FormView open(FormShowParameter param, Object pk) {
		String number = param.getFormId();
		FormMetadata meta = FORMS.get(number);
		if (meta == null) {
			throw new IllegalArgumentException("no form registered as " + number);
		}
		BillModel model = null;
		if (meta.getEntityMetadata() != null) {
			model = new BillModel(EntityMetadataCache.getDataEntityType(number));
			if (pk == null) {
				model.createNewData();
			} else {
				model.load(pk);
			}
		}
		FormView view = param instanceof MobileFormShowParameter ? new MobileView(meta, param, model)
				: model != null && model.getDataEntityType() instanceof BillEntityType ? new BillView(meta, param, model)
						: new FormView(meta, param, model);
		VIEWS.put(view.getPageId(), view);
		return view;
	}
}
