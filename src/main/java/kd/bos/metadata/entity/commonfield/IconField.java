/*
 * Declares an icon field stored in an NVARCHAR column, with an IconProp runtime property and an
 * IconEdit server editor. The client editor is typed "icon" and may carry an imageZoom flag. The
 * entity tree node is marked with the IconListColumnAp type. The constructor sets defValueType to
 * 1.
 */
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;
import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.property.IconProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IconEdit;
import kd.bos.metadata.list.IconListColumnAp;

public class IconField extends Field<IconProp> {
    private boolean imageZoom;

    public IconField() {
        this.defValueType = 1;
    }

    @SimplePropertyAttribute(name = "ImageZoom")
    public boolean isImageZoom() {
        return imageZoom;
    }

    public void setImageZoom(boolean imageZoom) {
        this.imageZoom = imageZoom;
    }

    @Override
    protected IconProp createDynamicProperty() {
        return new IconProp();
    }


    public int getFieldDBType() {
        return Types.NVARCHAR;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("type", "icon");
        // imageZoom is written only when it is true, so a false setting leaves the key out of the
        // map instead of sending false.
        if(imageZoom){
            editor.put("imageZoom",imageZoom);
        }
        return editor;
    }

    protected FieldEdit createServerEditor() {
        return new IconEdit();
    }

    @Override
    public Map<String, Object> createEntityTreeNode() {
        Map<String, Object> col = super.createEntityTreeNode();
        // Replaces the inherited Type entry with the simple class name of IconListColumnAp.
        col.put("Type", IconListColumnAp.class.getSimpleName());
        return col;
    }
}
