/*
 * A list column that renders its cells as icons. It carries a corner radius and an image-zoom flag
 * as metadata properties and emits them in the column's item description.
 */
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.MainEntityType;
import kd.bos.script.annotations.KSObject;

/**
 * 图标类型
 * 
 */
@KSObject
@DataEntityTypeAttribute(name = "kd.bos.list.IconListColumn")
public class IconListColumn extends ListColumn {

	private String radius;

	private boolean imageZoom;

	public IconListColumn() {
		super();
	}

	@SimplePropertyAttribute
	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	@SimplePropertyAttribute(name="ImageZoom")
	public boolean isImageZoom(){
		return this.imageZoom;
	}

	public void setImageZoom(boolean value){
		this.imageZoom = value;
	}
	@Override
	public Map<String, Object> createColumn(MainEntityType entityType) {

		Map<String, Object> column = super.createColumn(entityType);
		Map<String, Object> item = new HashMap<>(1);
		item.put("type", "icon");
		// The radius is sent even when unset, so the item may hold a null rd.
		item.put("rd", getRadius());
		// imageZoom is written only when true; a false flag leaves the key out instead of sending
		// false.
		if(imageZoom) {
			item.put("imageZoom", imageZoom);
		}
		column.put("item", item);
		return column;
	}

}
