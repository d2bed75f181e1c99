// Stand-in for the platform's metadata DAO: ids, numbers and runtime metadata of the registered forms (a form's id, its entity's id) and of the system entities.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;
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

	public static String getEntityNumberById(String id) {
		return getNumberById(id);
	}

	public static String getIdByNumber(String number, MetaCategory category) {
		FormMetadata form = Forms.get(number);
		if (form == null || category == MetaCategory.Entity && form.getEntityMetadata() == null) {
			return null;
		}
		return category == MetaCategory.Form ? form.getId() : form.getEntityMetadata().getId();
	}

	public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
		for (FormMetadata form : Forms.all()) {
			if (category == MetaCategory.Form && id.equals(form.getId())) {
				return form;
			}
			if (category == MetaCategory.Entity && form.getEntityMetadata() != null && id.equals(form.getEntityMetadata().getId())) {
				return form.getEntityMetadata();
			}
		}
		return null;
	}

	public static String getAppNumberByEntityNumber(String entityNumber) {
		FormMetadata form = Forms.get(entityNumber);
		return form == null ? null : form.getAppId();
	}
}
