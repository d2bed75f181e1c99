// Stand-in for the platform's form registry: the registered forms' metadata by number, and the opening of a view on one.
package kd.bos.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.metadata.form.FormMetadata;

public class Forms {

	private static final Map<String, FormMetadata> FORMS = new ConcurrentHashMap<>();

	public static void register(FormMetadata meta) {
		FORMS.put(meta.getKey(), meta);
	}

	public static FormMetadata get(String number) {
		return FORMS.get(number);
	}

	public static FormView open(String number) {
		FormMetadata meta = FORMS.get(number);
		if (meta == null) {
			throw new IllegalArgumentException("no form registered as " + number);
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId(number);
		return new FormView(meta, param);
	}
}
