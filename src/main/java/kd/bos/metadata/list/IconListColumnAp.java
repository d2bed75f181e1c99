/*
 * Describes an icon list column in metadata and builds its runtime IconListColumn, carrying the
 * radius and zoom setting across.
 */
package kd.bos.metadata.list;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.list.IconListColumn;
import kd.bos.list.ListColumn;

/**
 * The list column of an icon field.
 */
public class IconListColumnAp extends ListColumnAp {
    private static final long serialVersionUID = 1L;

    private boolean imageZoom;

    /**
     * Stored under the metadata name ImageZoom, and false unless set.
     */
    @SimplePropertyAttribute(name = "ImageZoom")
    public boolean isImageZoom() {
        return imageZoom;
    }

    public void setImageZoom(boolean imageZoom) {
        this.imageZoom = imageZoom;
    }

    @Override
    protected ListColumn createRuntimeControl() {
        return new IconListColumn();
    }

    /**
     * The base properties are set first, then the cast, which relies on ctl having come from
     * createRuntimeControl.
     */
    @Override
    protected void setRuntimeSimpleProperties(ListColumn ctl) {
        super.setRuntimeSimpleProperties(ctl);
        IconListColumn column = (IconListColumn) ctl;
        column.setRadius(getRadius());
        column.setImageZoom(imageZoom);
    }
}
