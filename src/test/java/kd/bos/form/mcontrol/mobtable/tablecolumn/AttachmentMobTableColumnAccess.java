package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.Map;

import kd.bos.form.IFormView;

/** Test helper: a mobile attachment column on a view, bound to a field, as the mobile table makes it. */
public class AttachmentMobTableColumnAccess {

    public static Map<String, Object> openAndDescribe(IFormView view, String field, int row) {
        AttachmentMobTableColumn column = new AttachmentMobTableColumn();
        column.setKey(field);
        column.setMobTableField(field);
        column.setView(view);
        column.openMobEntryUploadView(row, false);
        return column.createEditor();
    }
}
