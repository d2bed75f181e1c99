package kd.bos.attachment.util;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Keeps the mapping of stored files to the bills that use them (t_bas_billfilemapping).
 */
public class BillFileMappingWriter {

    public static void removeMappingRecord(String path, String type) {
        DB.execute(DBRoute.base, "delete from t_bas_billfilemapping where fpath = ? and ftype = ?",
                new SqlParameter[] {new SqlParameter("fpath", 12, path), new SqlParameter("ftype", 12, type)});
    }
}
