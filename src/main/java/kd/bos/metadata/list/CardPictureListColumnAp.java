/*
 * Describes a list column that shows a picture field's attachments as cards. Two boolean flags are
 * stored alongside the inherited picture column settings. createControl turns the parent's control
 * map into a "cardfield" entry whose nested "picture" editor carries the radius, default pictures
 * and lock-preview flag, plus the field's default and background image keys when form metadata is
 * loaded.
 */
package kd.bos.metadata.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.PictureField;

/**
 * 图片字段多附件卡片模式
 * 
 *
 */
public class CardPictureListColumnAp extends PictureListColumnAp {
	// 图片字段多附件是否展示区域放大镜 true表示展示，默认不展示
	private boolean sectionMagnifier;
	// 图片字段多附件是否锁定预览
	private boolean listLockPreview;

	/**
	 * 图片字段多附件是否展示放大镜
	 * 
	 * @return
	 */
	@SimplePropertyAttribute(name = "SectionMagnifier")
	@DefaultValueAttribute("false")
	public boolean isSectionMagnifier() {
		return sectionMagnifier;
	}

	public void setSectionMagnifier(boolean sectionMagnifier) {
		this.sectionMagnifier = sectionMagnifier;
	}

	/**
	 * 图片字段多附件是否锁定预览
	 * 
	 * @return
	 */
	@SimplePropertyAttribute(name = "ListLockPreview")
	@DefaultValueAttribute("false")
	public boolean isListLockPreview() {
		return listLockPreview;
	}

	public void setListLockPreview(boolean listLockPreview) {
		this.listLockPreview = listLockPreview;
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> ctl = super.createControl();
		ctl.put("type", "cardfield");
		
		// dataIndex is only overwritten when a list field id is set.
		if (this.getListFieldId() != null) {
			ctl.put("dataIndex", this.getListFieldId());
		}
		Map<String, Object> editor = new HashMap<>(5);
		//表单元数据为空时不设置图片键
		if (formMetadata != null && formMetadata.getEntityMetadata() != null) {
			Field<?> pictureField = formMetadata.getEntityMetadata().getFieldByKey(this.getListFieldId());
			// A null lookup result, or a field that is not a PictureField, fails this test, so dik
			// and bgik are left out of the editor.
			if (pictureField instanceof PictureField) {
				editor.put("dik", ((PictureField)pictureField).getDefaultImgKey());
				editor.put("bgik", ((PictureField)pictureField).getBackgroundImgKey());
			}
		}
		editor.put("lip", isListLockPreview());
		editor.put("type", "picture");
		editor.put("rd", this.getRadius());
		editor.put("defaultpic", this.getDefaultShowPictureList());
		ctl.put("editor", editor);
		// sem is put on the column map itself, not inside editor.
		ctl.put("sem", isSectionMagnifier());
		return ctl;
	}

}
