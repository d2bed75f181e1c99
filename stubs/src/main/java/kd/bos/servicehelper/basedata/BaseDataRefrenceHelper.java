// Stand-in for the platform's base-data reference service: finds, in the registered forms' tables, the rows that refer to a base-data row.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Forms;
import kd.bos.stub.Store;

public class BaseDataRefrenceHelper {

	public static List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object pk) {
		List<BaseDataRefenceKey> refs = new ArrayList<>();
		for (FormMetadata form : Forms.all()) {
			MainEntityType formType = form.getEntityMetadata() == null ? null : EntityMetadataCache.getDataEntityType(form.getKey());
			if (formType != null && !formType.isDbIgnore()) {
				String entity = form.getKey();
				for (String[] ref : Store.references(formType, type.getName(), pk)) {
					refs.add(new BaseDataRefenceKey(entity, ref[0], ref[1], type.getAlias(), pk));
				}
			}
		}
		return refs;
	}
}
