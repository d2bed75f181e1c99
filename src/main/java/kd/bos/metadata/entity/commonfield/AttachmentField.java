/*
 * Configures a multi-basedata field that holds attachments. It keeps the upload limits, the
 * accepted extensions, duplicate-name checking, the sort order, drag support and an image
 * compression threshold. createEditor writes these settings into the client editor map.
 * createDynamicProperty builds a DynamicObjectType named after the field key, registers a
 * primary-key column and a basedata column in it, and wraps it in an AttachmentProp that carries
 * the limits, extension, sort and flag settings. The table name decides persistence: when it is
 * blank, both the type and the property are ignored by the database and the route key is empty.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AttachmentField extends MulBasedataField implements IAttachmentField {

	private static final long serialVersionUID = -5873115300487371912L;

	/**
	 * Defaults to 20. createEditor treats both 0 and 20 as needing no maxatmsize entry in the
	 * editor map.
	 */
	private int maxAtmSize;
	private int maxAtmCount; // 0为不限制
	private String extendName; // 文件后缀名
	private boolean checkDuplicateFileName; // 是否对文件名进行查重
	private String sortField; // 排序字段
	private String sortType; // 排序方式
	private boolean dragAtm; // 单据级附件拖拽功能
	/**
	 * Sent to the client editor under the key imgCompThr. Defaults to 0.
	 */
	private int compressionThreshold; //PC端压缩最低临界值

	@SimplePropertyAttribute
	public int getCompressionThreshold() {
		return this.compressionThreshold;
	}

	public void setCompressionThreshold(int threshold) {
		this.compressionThreshold = threshold;
	}

	/**
	 * Defaults are a size limit of 20, no count limit, sorting by uploadTime ascending, and
	 * duplicate-name checking and dragging both off. extendName stays null until it is set.
	 */
	public AttachmentField() {
		this.maxAtmSize = 20;
		this.maxAtmCount = 0;
		this.checkDuplicateFileName = false;
		this.sortField = "uploadTime";
		this.sortType = "ASC";
		this.dragAtm = false;
		this.compressionThreshold = 0;
	}

	@SimplePropertyAttribute(name="checkDuplicateFileName")
	public boolean getCheckDuplicateFileName() {
		return checkDuplicateFileName;
	}

	public void setCheckDuplicateFileName(boolean checkDuplicateFileName) {
		this.checkDuplicateFileName = checkDuplicateFileName;
	}

	@SimplePropertyAttribute
	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	@SimplePropertyAttribute
	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	@SimplePropertyAttribute
	public String getExtendName() {
		return extendName;
	}

	public void setExtendName(String extendName) {
		this.extendName = extendName;
	}

	@SimplePropertyAttribute
	public int getMaxAtmSize() {
		return maxAtmSize;
	}

	public void setMaxAtmSize(int maxAtmSize) {
		this.maxAtmSize = maxAtmSize;
	}

	@SimplePropertyAttribute
	public int getMaxAtmCount() {
		return maxAtmCount;
	}

	public void setMaxAtmCount(int maxAtmCount) {
		this.maxAtmCount = maxAtmCount;
	}

	@SimplePropertyAttribute
	public boolean getDragAtm() {
		return dragAtm;
	}

	public void setDragAtm(boolean dragAtm) {
		this.dragAtm = dragAtm;
	}

	/**
	 * Returns a fixed entity id. registerProperties resolves it to an entity number through
	 * MetadataDao on each call.
	 */
	@SimplePropertyAttribute
	public String getBaseEntityId() {
		return "/DRX3P3X14ZL";
	}

	/**
	 * Each call builds a fresh list of 15 RefProps in a fixed order, so a caller that changes the
	 * list does not affect later calls.
	 */
	@CollectionPropertyAttribute(collectionItemPropertyType = RefProp.class)
	public List<RefProp> getRefProps() {
		return attRefProps();
	}

	private List<RefProp> attRefProps() {

		List<RefProp> refProps = new ArrayList<>();
		refProps.add(new RefProp("name"));
		refProps.add(new RefProp("size"));
		refProps.add(new RefProp("uid"));
		refProps.add(new RefProp("url"));
		refProps.add(new RefProp("previewurl"));
		refProps.add(new RefProp("type"));
		refProps.add(new RefProp("creator"));
		refProps.add(new RefProp("createtime"));
		refProps.add(new RefProp("modifytime"));
		refProps.add(new RefProp("description"));
		refProps.add(new RefProp("status"));
		refProps.add(new RefProp("pageid"));
		refProps.add(new RefProp("tempfile"));
		refProps.add(new RefProp("filesource"));
		refProps.add(new RefProp("dragseq"));

		return refProps;
	}

	@Override
	public Map<String, Object> createEditor() {
		// Example: with a size of 20 or 0 no maxatmsize key is written, and with 50 the map gets
		// maxatmsize=50. A count of 0 likewise leaves maxatmcount out.
		Map<String, Object> editor = super.createEditor();
		if (this.getMaxAtmSize() != 0 && this.getMaxAtmSize() != 20)
			editor.put("maxatmsize", this.getMaxAtmSize());
		if (this.getMaxAtmCount() != 0)
			editor.put("maxatmcount", this.getMaxAtmCount());
		editor.put("type", "attachmentfield");
		// Every key from here on is written even when its value is null, so an unset extension
		// still sends ext as null.
		editor.put("ext", this.getExtendName());
		editor.put("checkDuplicateFileName", this.getCheckDuplicateFileName());
		editor.put("sortField", this.getSortField());
		editor.put("sortType", this.getSortType());
		editor.put("imgCompThr", this.getCompressionThreshold());
		editor.put("dragAtm", this.getDragAtm());
		return editor;
	}

	protected FieldEdit createServerEditor() {
		AttachmentEdit attEdit = new AttachmentEdit();
		// The server editor carries the same table name that decides persistence of the dynamic
		// type.
		attEdit.setTableName(this.getTableName());
		return attEdit;
	}

	@Override
	protected AttachmentProp createDynamicProperty() {
		DynamicObjectType type = new DynamicObjectType(this.getKey());
		type.setAlias(this.getTableName());
		type.setDbIgnore(StringUtils.isBlank(this.getTableName()));
		// When the table name is not blank, this reads the route key from entityMetadata, so
		// entityMetadata must already be set by then.
		type.setDBRouteKey(StringUtils.isNotBlank(this.getTableName()) ? this.entityMetadata.getDBRouteKey() : "");
		// The columns are registered into the type before the type is handed to the AttachmentProp
		// constructor.
		this.registerProperties(type);

		AttachmentProp prop = new AttachmentProp(this.getKey(), type);
		prop.setMaxAtmCount(this.getMaxAtmCount());
		prop.setMaxAtmSize(this.getMaxAtmSize());
		prop.setExtendName(this.getExtendName());
		prop.setSortField(this.getSortField());
		prop.setSortType(this.getSortType());
		prop.setCheckDuplicateFileName(this.getCheckDuplicateFileName());
		prop.setDragAtm(this.getDragAtm());
		return prop;
	}

	protected void registerProperties(DynamicObjectType type) {
		// Primary key of the attachment rows: a long property named FPKID with the column alias
		// fpkid.
		DynamicSimpleProperty pkProp = new LongProp();
		pkProp.setName("FPKID");
		pkProp.setPrimaryKey(true);
		pkProp.setAlias("fpkid");
		type.registerSimpleProperty(pkProp);

		BasedataProp baseProp = new BasedataProp();
		// Resolves the fixed base entity id to an entity number through a metadata lookup each
		// time the property is built.
		String number = MetadataDao.getEntityNumberById(this.getBaseEntityId());
		baseProp.setBaseEntityId(number);
		baseProp.setAlias("FBasedataId");
		baseProp.setName("fbasedataid");
		baseProp.setDbIgnore(true); // AttachmentField里的这个基础字段不需要持久化
		type.addProperty(baseProp);

		this.getRefProps();

	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void setDynamicProperty(MulBasedataProp prop) {
		// Runs the inherited setup first and then overwrites the alias and the database-ignore
		// flag. The property therefore follows the same blank-table-name rule as the dynamic type.
		super.setDynamicProperty(prop);
		prop.setAlias(this.getTableName());
		prop.setDbIgnore(StringUtils.isBlank(this.getTableName()));
	}
}
