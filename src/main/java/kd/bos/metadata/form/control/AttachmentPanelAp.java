/*
 * Describes an attachment panel in form metadata and turns that description into two outputs:
 * createControl builds the key/value map sent to the client, and createRuntimeControl builds the
 * server-side AttachmentPanel. Designer properties are fields with annotated getters and plain
 * setters, and the annotations name the stored property and, where given, its default.
 * createControl reads the getters. createRuntimeControl reads the item id in attachmentCount,
 * entityId, defaultcollapse and dragAtm, and resolves the ids through the form's entity metadata
 * and MetadataDao. The file-source text is reduced to a bit mask by getFileSourceValue before it
 * is sent.
 */
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.attachment.extend.service.FileServiceExtensionUtil;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AttachmentPanelAp extends ControlAp<AttachmentPanel> {

	private boolean collapsible = false;

	private boolean defaultcollapse = false;

	/**
	 * Holds the id of an entity item, not a count; createRuntimeControl looks the id up and passes
	 * that item's key to the panel.
	 */
	private String attachmentCount;

	private String extendName;

	/**
	 * Holds a metadata id that createRuntimeControl converts to the entity number through
	 * MetadataDao before giving it to the panel.
	 */
	private String entityId;

	private boolean showCreator = true;

	private boolean showCreateDate = true;

	private boolean showMark = true;

	/**
	 * Starts at 20, the same value createControl skips, so an unchanged size adds no "maxatmsize"
	 * entry.
	 */
	private int maxAtmSize = 20;

	private int maxAtmCount = 0;// 0表示不限制或者undefined，具体看控制层如何处理

	/**
	 * Comma-separated source names; the getter replaces null with the three-name default on first
	 * read, and the setter replaces blank input with the same default.
	 */
	private String attachmentFileSource;

	/**
	* 文件展示器上方展示已上传文件总数。
	*/
	private boolean showAttachmentCount;

	/**
	* 图片类型文件展示图片缩略图
	*/
	private boolean imgShowThumbnail;
	private boolean checkDuplicateFileName = false;

	private boolean showTitle = true;

	private boolean showAttachmentTips = true;

	private boolean expandMore = false;

	private String sortField = "uploadTime";

	private String uploadButtonPosition = "default";

	private int compressionThreshold = 0;

	private String sortType = "ASC";

	private boolean dragAtm = false;

	private static final String ATTACHMENT_FILE_SOURCE = "afs";

	private static final String SHOW_ATTACHMENT_COUNT = "san";

	private static final String IMG_SHOW_THUMBNAIL = "istn";

	private static final String IS_DRAG_ATM = "dragAtm";

	private static final String UPLOAD_DOMAIN_URL = "uploadDomainUrl";

	@ComplexPropertyAttribute
	public Tips getCtlTips() {
		return ctlTips;
	}

	public void setCtlTips(Tips ctlTips) {
		this.ctlTips = ctlTips;
	}

	@SimplePropertyAttribute(name = "ShowAttachmentCount")
	public boolean isShowAttachmentCount() {
		return showAttachmentCount;
	}

	public void setShowAttachmentCount(boolean showAttachmentCount) {
		this.showAttachmentCount = showAttachmentCount;
	}

	@SimplePropertyAttribute(name = "ImgShowThumbnail")
	@DefaultValueAttribute("false")
	public boolean isImgShowThumbnail() {
		return imgShowThumbnail;
	}

	public void setImgShowThumbnail(boolean imgShowThumbnail) {
		this.imgShowThumbnail = imgShowThumbnail;
	}

	@SimplePropertyAttribute(name = "Collapsible")
	public boolean isCollapsible() {
		return this.collapsible;
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	@SimplePropertyAttribute(name = "ShowTitle")
	@DefaultValueAttribute("true")
	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	@SimplePropertyAttribute(name = "ShowAttachmentTips")
	@DefaultValueAttribute("true")
	public boolean isShowAttachmentTips() {
		return showAttachmentTips;
	}

	public void setShowAttachmentTips(boolean showAttachmentTips) {
		this.showAttachmentTips = showAttachmentTips;
	}

	@SimplePropertyAttribute
	public int getCompressionThreshold() {
		return compressionThreshold;
	}

	public void setCompressionThreshold(int compressionThreshold) {
		this.compressionThreshold = compressionThreshold;
	}

	@SimplePropertyAttribute(name = "ExpandMore")
	@DefaultValueAttribute("false")
	public boolean isExpandMore() {
		return expandMore;
	}

	public void setExpandMore(boolean expandMore) {
		this.expandMore = expandMore;
	}

	@SimplePropertyAttribute(name = "UploadButtonPosition")
	@DefaultValueAttribute("default")
	public String getUploadButtonPosition() {
		return this.uploadButtonPosition;
	}

	public void setUploadButtonPosition(String uploadButtonPosition) {
		this.uploadButtonPosition = uploadButtonPosition;
	}
	private Tips ctlTips;

	@SimplePropertyAttribute(name = "DefaultCollapse")
	public boolean isDefaultCollapse() {
		return this.defaultcollapse;
	}

	public void setDefaultCollapse(boolean defaultcollapse) {
		this.defaultcollapse = defaultcollapse;
	}

	@SimplePropertyAttribute
	public String getAttachmentCount() {
		return this.attachmentCount;
	}

	public void setAttachmentCount(String attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	@SimplePropertyAttribute
	public String getExtendName() {
		return this.extendName;
	}

	public void setExtendName(String extendName) {
		this.extendName = extendName;
	}

	@SimplePropertyAttribute(name = "ShowCreator")
	@DefaultValueAttribute("true")
	public boolean isShowCreator() {
		return this.showCreator;
	}

	public void setShowCreator(boolean showCreator) {
		this.showCreator = showCreator;
	}

	@SimplePropertyAttribute(name = "ShowCreateDate")
	@DefaultValueAttribute("true")
	public boolean isShowCreateDate() {
		return this.showCreateDate;
	}

	public void setShowCreateDate(boolean showCreateDate) {
		this.showCreateDate = showCreateDate;
	}

	@SimplePropertyAttribute(name = "ShowMark")
	@DefaultValueAttribute("true")
	public boolean isShowMark() {
		return this.showMark;
	}

	public void setShowMark(boolean showMark) {
		this.showMark = showMark;
	}

	@SimplePropertyAttribute
	public int getMaxAtmSize() {
		return this.maxAtmSize;
	}

	public void setMaxAtmSize(int maxAtmSize) {
		this.maxAtmSize = maxAtmSize;
	}

	@SimplePropertyAttribute
	public int getMaxAtmCount() {
		return this.maxAtmCount;
	}

	public void setMaxAtmCount(int maxAtmCount) {
		this.maxAtmCount = maxAtmCount;
	}
	
	@SimplePropertyAttribute(name = "checkDuplicateFileName")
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

	@Override
	public Map<String, Object> createControl() {
		// Starts from the map the superclass builds and adds panel entries; a put with an existing
		// key such as "type" replaces the earlier value.
		Map ctl = super.createControl();
		ctl.put("type", "attachmentpanel");
		ctl.put("text", getName());
		ctl.put("ext", getExtendName());
		// Sends the source names as a mask; for example, the default "clouddrive,album,photo"
		// gives 1 + 2 + 4 = 7.
		ctl.put(ATTACHMENT_FILE_SOURCE, Integer.valueOf(getFileSourceValue()));
		ctl.put("sortField", getSortField());
		ctl.put("sortType", getSortType());
		ctl.put("checkDuplicateFileName", getCheckDuplicateFileName());
		// Not kept in a field; the value is fetched from the file-service extension on every call,
		// so the map carries whatever it returns when the control is built.
		ctl.put(UPLOAD_DOMAIN_URL, FileServiceExtensionUtil.getUploadDomainUrl());
		ctl.put("btnpos", getUploadButtonPosition());
		// The boolean flags in this run are written only when true, and tips only when non-null,
		// so a false flag is sent as a missing key rather than as false; for example, showCreator
		// false leaves no "sct" entry.
		if (isCollapsible()) {
			ctl.put("collapsible", Boolean.TRUE);
		}
		if (isShowCreator()) {
			ctl.put("sct", Boolean.TRUE);
		}
		if (isShowCreateDate()) {
			ctl.put("scd", Boolean.TRUE);
		}
		if (isShowMark()) {
			ctl.put("smk", Boolean.TRUE);
		}
		if (getCtlTips() != null) {
			ctl.put("tips", getCtlTips());
		}
		// The size is sent only when it is neither 0 nor the initial 20: 50 adds "maxatmsize": 50,
		// while 20 or 0 adds nothing.
		if ((getMaxAtmSize() != 0) && (getMaxAtmSize() != 20)) {
			ctl.put("maxatmsize", Integer.valueOf(getMaxAtmSize()));
		}
		if (isShowAttachmentCount()) {
			ctl.put(SHOW_ATTACHMENT_COUNT, Boolean.valueOf(isShowAttachmentCount()));
		}
		// Only a non-zero count is sent, so 0 leaves "maxatmcount" out of the map.
		if (getMaxAtmCount() != 0) {
			ctl.put("maxatmcount", Integer.valueOf(getMaxAtmCount()));
		}
		if (isImgShowThumbnail()) {
			ctl.put(IMG_SHOW_THUMBNAIL, Boolean.valueOf(isImgShowThumbnail()));
		}

		if (getDragAtm()) {
			ctl.put(IS_DRAG_ATM, Boolean.valueOf(this.getDragAtm()));
		}
		// These four entries are written on every call, true or false, unlike the flags above.
		ctl.put("sti", Boolean.valueOf(isShowTitle()));
		ctl.put("sat", Boolean.valueOf(isShowAttachmentTips()));
		ctl.put("emo", Boolean.valueOf(isExpandMore()));
		ctl.put("imgCompThr", Integer.valueOf(getCompressionThreshold()));
		return ctl;
	}

	/**
	 * Converts the comma-separated source names into a bit mask built from 1, 2, 4, 8 and 16. Each
	 * name is matched with String.contains, so it counts wherever it appears as a substring, and
	 * each key adds its bit at most once. Unmatched names are dropped from the map and the
	 * remaining values are summed. Because the bits differ, summing equals OR-ing; for example,
	 * "album,localfile" gives 2 + 8 = 10. If no name matches, the result falls back to 7.
	 */
	private int getFileSourceValue() {
		if (StringUtils.isBlank(getAttachmentFileSource())) {
			return 7;
		}

		Map mapFileSource = new HashMap(5);
		mapFileSource.put("clouddrive", Integer.valueOf(1));
		mapFileSource.put("album", Integer.valueOf(2));
		mapFileSource.put("photo", Integer.valueOf(4));
		mapFileSource.put("localfile", Integer.valueOf(8));
		mapFileSource.put("recordvideo", Integer.valueOf(16));

		// Removing through the iterator keeps the walk over the key set valid, whereas removing
		// through the map during the loop would throw ConcurrentModificationException.
		Iterator sourceNames = mapFileSource.keySet().iterator();
		while (sourceNames.hasNext()) {
			if (!getAttachmentFileSource().contains((CharSequence) sourceNames.next())) {
				sourceNames.remove();
			}
		}

		if (mapFileSource.size() > 0) {
			int mask = 0;

			Iterator bits = mapFileSource.values().iterator();
			while (bits.hasNext()) {
				mask += ((Integer) bits.next()).intValue();
			}
			return mask;
		}

		return 7;
	}

	@Override
	protected AttachmentPanel createRuntimeControl() {
		AttachmentPanel panel = new AttachmentPanel();
		if (StringUtils.isNotBlank(getAttachmentCount())) {
			EntityItem entityItem = (EntityItem) this.formMetadata.getEntityMetadata()
					.getItemById(getAttachmentCount());
			if (entityItem != null) {
				panel.setAttachmentCountField(entityItem.getKey());
			}

		}

		panel.setDefaultCollapse(this.isDefaultCollapse());
		if (StringUtils.isNotBlank(getEntityId())) {
			panel.setEntityId(MetadataDao.getNumberById(getEntityId()));
		}
		panel.setDragAtm(this.dragAtm);
		return panel;
	}

	@SimplePropertyAttribute
	public String getEntityId() {
		return this.entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	@SimplePropertyAttribute
	@DefaultValueAttribute("clouddrive,album,photo")
	public String getAttachmentFileSource() {
		// Lazily stores the default, so this getter never returns null and the first read writes
		// the field.
		if (this.attachmentFileSource == null) {
			this.attachmentFileSource = "clouddrive,album,photo";
		}
		return this.attachmentFileSource;
	}

	public void setAttachmentFileSource(String attachmentFileSource) {
		this.attachmentFileSource = (StringUtils.isNotBlank(attachmentFileSource) ? attachmentFileSource
				: "clouddrive,album,photo");
	}


	@SimplePropertyAttribute(name = "DragAtm")
	public boolean getDragAtm() {
		return this.dragAtm;
	}

	public void setDragAtm(boolean dragAtm) {
		this.dragAtm = dragAtm;
	}
}
