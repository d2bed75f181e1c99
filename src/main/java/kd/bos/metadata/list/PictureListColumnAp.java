/*
 * Metadata for a picture list column that holds a default-picture setting, thumbnail parameters
 * and a column filter flag. It creates a PictureListColumn as its runtime control and copies
 * radius, default pictures and the filter flag onto it after the base class has set the common
 * properties.
 */
package kd.bos.metadata.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.list.ListColumn;
import kd.bos.list.PictureListColumn;
import kd.bos.mservice.svc.picture.IPictureListColumnAp;

public class PictureListColumnAp extends ListColumnAp implements IPictureListColumnAp {
	private String defaultShowPictureList;
	private List<ThumbnailsParameter> thumbnailsParamList = new ArrayList<>();
	/**
	 * Defaults to true for a new instance, but setProperties resets it to false before applying a
	 * property map.
	 */
	private boolean columnFilter = true;



	@SimplePropertyAttribute(name = "ColumnFilter")
	@DefaultValueAttribute("true")
	public boolean isColumnFilter() {
		return columnFilter;
	}

	public void setColumnFilter(boolean columnFilter) {
		this.columnFilter = columnFilter;

	}

	@Override
	protected ListColumn createRuntimeControl() {
		return new PictureListColumn();
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void setRuntimeSimpleProperties(ListColumn ctl) {
		// The cast relies on ctl being the PictureListColumn returned by createRuntimeControl; any
		// other ListColumn type would throw ClassCastException.
		PictureListColumn pictureListColumn = (PictureListColumn) ctl;
		super.setRuntimeSimpleProperties(pictureListColumn);
		pictureListColumn.setRadius(this.getRadius());
		pictureListColumn.setDefaultpic(this.getDefaultShowPictureList());

		pictureListColumn.setColumnFilter(isColumnFilter());

	}
	@SimplePropertyAttribute(name="DefaultShowPictureList")
	public String getDefaultShowPictureList() {
		return defaultShowPictureList;
	}
	public void setDefaultShowPictureList(String defaultShowPictureList) {
		this.defaultShowPictureList = defaultShowPictureList;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = ThumbnailsParameter.class, name = "ThumbnailsParamList")
	public List<ThumbnailsParameter> getThumbnailsParamList() {
		return thumbnailsParamList;
	}
	public void setThumbnailsParamList(List<ThumbnailsParameter> thumbnailsParamList) {
		this.thumbnailsParamList = thumbnailsParamList;
	}

	@Override
	public Map<String, Object> createControl() {
		return super.createControl();

	}
	@Override
	public void setProperties(Map<String, Object> props) {
		// Clearing the flag first means a property map that lacks ColumnFilter leaves it false
		// rather than keeping the true default.
		this.setColumnFilter(false);
		super.setProperties(props);

	}




}
