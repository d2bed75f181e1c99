package kd.bos.entity.list.column;

import kd.bos.entity.property.FieldProp;

/**
 * How a list shows an icon field's column: the column key and the icon property; the list field's
 * own property adds nothing here.
 */
public class IconColumnDesc extends AbstractColumnDesc {

    public IconColumnDesc(String key, FieldProp prop, FieldProp listFieldProp) {
        // Only key and prop are handed to AbstractColumnDesc.
        super(key, prop);
    }
}
