// Stand-in for the platform's entity type cache: a registered form's type, built from its EntityMetadata (each field giving its own property), or a system entity declared in /SystemEntity/entities.xml.
package kd.bos.entity;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.EntityXml;
import kd.bos.stub.Forms;

public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new HashMap<>();

	private static final Map<String, MainEntityType> SYSTEM = new HashMap<>();

	public static synchronized MainEntityType getDataEntityType(String number) {
		MainEntityType type = TYPES.get(number);
		if (type == null) {
			FormMetadata form = Forms.get(number);
			type = form != null && form.getEntityMetadata() != null ? build(form.getEntityMetadata()) : systemEntities().get(number);
			if (type == null) {
				throw new IllegalArgumentException("no entity " + number);
			}
			TYPES.put(number, type);
		}
		return type;
	}

	public static synchronized MainEntityType getDataEntityType(URL url) {
		return TYPES.computeIfAbsent(url.toString(), key -> EntityXml.read(url).get(0));
	}

	/** The system entities by number. */
	public static synchronized Map<String, MainEntityType> systemEntities() {
		if (SYSTEM.isEmpty()) {
			for (MainEntityType type : EntityXml.read(EntityMetadataCache.class.getResource("/SystemEntity/entities.xml"))) {
				SYSTEM.put(type.getName(), type);
			}
		}
		return SYSTEM;
	}

	/** A bill's type, or, when its header has no table, the type of a dynamic form, which is not stored. */
	private static MainEntityType build(EntityMetadata meta) {
		boolean stored = meta.getEntitys().get(0).getTableName() != null;
		MainEntityType bill = stored ? new BillEntityType() : new MainEntityType();
		bill.setDbIgnore(!stored);
		bill.setName(meta.getKey());
		bill.setId(meta.getId());
		bill.setDBRouteKey(meta.getDBRouteKey());
		Map<String, DynamicObjectType> byEntityId = new HashMap<>();
		for (Entity<?, ?> entity : meta.getEntitys()) {
			DynamicObjectType type;
			if (byEntityId.isEmpty()) {
				type = bill;
				addKey(type, "FID");
				if (stored) {
					DynamicSimpleProperty billNo = new DynamicSimpleProperty("billno", String.class);
					billNo.setAlias("FBILLNO");
					type.addProperty(billNo);
					((BillEntityType) bill).setBillNo("billno");
				}
			} else {
				boolean sub = entity instanceof SubEntryEntity;
				type = new EntryType(entity.getKey());
				addKey(type, sub ? "FDetailId" : "FEntryId");
				DynamicSimpleProperty seq = new DynamicSimpleProperty("seq", Integer.class);
				seq.setAlias("FSeq");
				type.addProperty(seq);
				DynamicObjectType parent = sub ? byEntityId.get(((SubEntryEntity) entity).getParentEntryId()) : bill;
				parent.addProperty(new DynamicCollectionProperty(entity.getKey(), type));
			}
			type.setAlias(entity.getTableName());
			type.setDBRouteKey(meta.getDBRouteKey());
			byEntityId.put(entity.getId(), type);
			for (EntityItem<?> item : entity.getItems()) {
				if (item instanceof Field) {
					item.setEntityMetadata(meta);
					type.addProperty(((Field<?>) item).buildDynamicProperty());
				}
			}
		}
		return bill;
	}

	private static void addKey(DynamicObjectType type, String column) {
		LongProp id = new LongProp();
		id.setName("id");
		id.setAlias(column);
		id.setPrimaryKey(true);
		type.addProperty(id);
	}
}
