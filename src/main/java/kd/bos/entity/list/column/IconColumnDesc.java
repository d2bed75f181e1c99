package kd.bos.entity.list.column;

import kd.bos.entity.property.FieldProp;

/**
 * How a list shows an icon field's column: the column key, the icon property, and the property of
 * the list field.
 */
public class IconColumnDesc extends AbstractColumnDesc {
    private final FieldProp listFieldProp;

    public IconColumnDesc(String key, FieldProp prop, FieldProp listFieldProp) {
        super(key, prop);
        this.listFieldProp = listFieldProp;
    }

    public FieldProp getListFieldProp() {
        return listFieldProp;
    }
}
