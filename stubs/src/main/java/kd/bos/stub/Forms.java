// Stand-in for the platform's form registry: the registered forms' metadata by number, and the opening of a view on one.
package kd.bos.stub;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.bill.BillModel;

public class Forms {

	private static final Map<String, FormMetadata> FORMS = new ConcurrentHashMap<>();

	public static void register(FormMetadata meta) {
		FORMS.put(meta.getKey(), meta);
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

	/** Opens a new bill, or the saved one with this key. */
	public static FormView open(String number, Object pk) {
		FormMetadata meta = FORMS.get(number);
		if (meta == null) {
			throw new IllegalArgumentException("no form registered as " + number);
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId(number);
		BillModel model = null;
		if (meta.getEntityMetadata() != null) {
			model = new BillModel(EntityMetadataCache.getDataEntityType(number));
			if (pk == null) {
				model.createNewData();
			} else {
				model.load(pk);
			}
		}
		return new FormView(meta, param, model);
	}
}
