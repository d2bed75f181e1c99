// Stand-in for the platform's metadata DAO: numbers by id over the registered forms and the system entities.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Forms;

public class MetadataDao {

	/** The number of the form, or of the entity, with this id. */
	public static String getNumberById(String id) {
		for (FormMetadata form : Forms.all()) {
			if (id.equals(form.getId()) || form.getEntityMetadata() != null && id.equals(form.getEntityMetadata().getId())) {
				return form.getKey();
			}
		}
		for (MainEntityType type : EntityMetadataCache.systemEntities().values()) {
			if (id.equals(type.getId())) {
				return type.getName();
			}
		}
		return null;
	}
}
