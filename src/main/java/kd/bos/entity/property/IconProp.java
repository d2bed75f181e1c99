/*
 * Field property for icons, stored as strings in an NVARCHAR column and excluded from analysis
 * fields. In lists it is shown through an IconColumnDesc built from the list column's key, this
 * property and the column's field property.
 */
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.IconColumnDesc;
import kd.bos.script.annotations.KSObject;

@KSObject
public class IconProp extends FieldProp {
    private static final long serialVersionUID = -2063006492635994707L;

    public IconProp() {
        this.compareGroupID = "4";
    }

    public boolean isAnalysisField() {
        return false;
    }

    public int getDbType() {
        return Types.NVARCHAR;
    }

    public Class<?> getPropertyType() {
        return String.class;
    }

    public AbstractColumnDesc getListColumnDesc(ListField col) {
        return new IconColumnDesc(col.getKey(), this, col.getFieldProp());
    }
}
