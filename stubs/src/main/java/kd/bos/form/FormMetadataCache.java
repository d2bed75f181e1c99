// Stand-in for the platform's form metadata cache: the configuration of a registered form.
package kd.bos.form;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Forms;

public class FormMetadataCache {

	public static FormConfig getFormConfig(String formId) {
		FormMetadata meta = Forms.get(formId);
		if (meta == null) {
			throw new IllegalArgumentException("no form registered as " + formId);
		}
		return new FormConfig(meta.getAppId(), meta.getEntityMetadata() == null ? formId : meta.getEntityMetadata().getKey());
	}
}
