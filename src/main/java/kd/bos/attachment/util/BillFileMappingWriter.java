package kd.bos.attachment.util;

import java.sql.Types;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.FieldType;

/**
 * Keeps the mapping of stored files to the bills that use them (t_bas_billfilemapping): a file's
 * path and type ("image" or "attach"), and the entity, bill and field that use it.
 */
public class BillFileMappingWriter {
    /**
     * Matches on path and type only: removeMappingRecord uses it as is and clears that file's rows
     * for every bill and field.
     */
    private static final String DELETE = "delete from t_bas_billfilemapping where fpath = ? and ftype = ?";

    public static AttachmentInfo createAttachInfoForPicture(IDataModel model, String key, FieldType fieldType, String path) {
        AttachmentInfo info = new AttachmentInfo();
        info.setEntityNum(model.getDataEntityType().getName());
        Object pk = model.getDataEntity().getPkValue();
        info.setBillPkId(pk == null ? "" : pk.toString());
        info.setAttKey(key);
        info.setFieldKey(key);
        info.setFieldType(fieldType);
        info.setDownloadUrl(path);
        info.setWriteMapping(true);
        return info;
    }

    /**
     * Writes one mapping row for each file, replacing the row the same file, bill and field had.
     */
    public static void syncWriteFileBillMapping(List<AttachmentInfo> infos) {
        // An empty list writes nothing.
        for (AttachmentInfo info : infos) {
            // Image and PictureEdit fields map to "image"; any other field type, null included,
            // maps to "attach".
            String type = info.getFieldType() == FieldType.Image || info.getFieldType() == FieldType.PictureEdit ? "image" : "attach";
            // The same five values serve both statements, so their order must match the
            // placeholders of each: fpath, ftype, fentitynum, fbillpkid, ffieldkey.
            SqlParameter[] row = {new SqlParameter("fpath", Types.VARCHAR, info.getDownloadUrl()), new SqlParameter("ftype", Types.VARCHAR, type),
                new SqlParameter("fentitynum", Types.VARCHAR, info.getEntityNum()), new SqlParameter("fbillpkid", Types.VARCHAR, info.getBillPkId()),
                new SqlParameter("ffieldkey", Types.VARCHAR, info.getFieldKey())};
            // Deleting first keeps one row per file, type, entity, bill and field, so running this
            // twice for one info adds no duplicate. The two statements are separate calls.
            DB.execute(DBRoute.base, DELETE + " and fentitynum = ? and fbillpkid = ? and ffieldkey = ?", row);
            DB.execute(DBRoute.base, "insert into t_bas_billfilemapping (fpath, ftype, fentitynum, fbillpkid, ffieldkey) values (?, ?, ?, ?, ?)", row);
        }
    }

    public static void removeMappingRecord(String path, String type) {
        DB.execute(DBRoute.base, DELETE, new SqlParameter[] {new SqlParameter("fpath", Types.VARCHAR, path), new SqlParameter("ftype", Types.VARCHAR, type)});
    }
}
