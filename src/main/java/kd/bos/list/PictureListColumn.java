/*
 * A list column that renders picture cells, holding radius, default picture, lock-preview and
 * column-filter settings as metadata properties. createColumn extends the base column description
 * with a picture editor, turns off sorting and clicking, and copies the filter flag. Image keys
 * come from the source field only when that field is a picture property.
 */
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PictureProp;
import kd.bos.script.annotations.KSObject;

/**
 * 图片类型
 * 
 */
@KSObject
@DataEntityTypeAttribute(name = "kd.bos.list.PictureListColumn")
public class PictureListColumn extends ListColumn {

	private String radius;
	
	private String defaultpic;
	private boolean listLockPreview;
	
	private boolean columnFilter;

	public PictureListColumn() {
		super();
	}
	
	@SimplePropertyAttribute(name="defaultpic")
	public String getDefaultpic() {
		return defaultpic;
	}

	public void setDefaultpic(String defaultpic) {
		this.defaultpic = defaultpic;
	}

	@SimplePropertyAttribute
	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}
	
	@SimplePropertyAttribute(name = "ListLockPreview")
	@DefaultValueAttribute("false")
	public boolean isListLockPreview() {
		return listLockPreview;
	}

	public void setListLockPreview(boolean listLockPreview) {
		this.listLockPreview = listLockPreview;
	}

	@SimplePropertyAttribute(name="ColumnFilter")
	public boolean isColumnFilter() {
		return columnFilter;
	}

	public void setColumnFilter(boolean columnFilter) {
		this.columnFilter = columnFilter;
	}
	
	@Override
	public Map<String, Object> createColumn(MainEntityType entityType) {

		Map<String, Object> column = super.createColumn(entityType);
		Map<String, Object> editor = new HashMap<>(16);
		// Background and default image keys and the lock-preview flag are added only when the
		// source field is a picture property. For other fields lip is absent even if
		// listLockPreview is true.
		IDataEntityProperty srcFieldProp = super.getSrcFieldProp();
		if (srcFieldProp instanceof PictureProp) {
			PictureProp pictureProp = (PictureProp) srcFieldProp;
			editor.put("bgik", pictureProp.getBackgroundImgKey());
			editor.put("dik", pictureProp.getDefaultImgKey());
			editor.put("lip", isListLockPreview());
		}
		editor.put("type", "picture");
		editor.put("rd", getRadius());
		editor.put("defaultpic", getDefaultpic());
		// Cells are always marked non-clickable and the column non-sortable, whatever the
		// configuration.
		editor.put("clickable", Boolean.FALSE);
		column.put("editor", editor);
		column.put("sort", Boolean.FALSE);
		column.put("filter", isColumnFilter());
		return column;
	}
}
