package kd.bos.svc.util.print;

import java.sql.Types;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Keeps the name and number of a print template in its index row up to date.
 */
public class UpdateLocalNameUtil {

    public static void updateManageOldTplNameAndNumber(String id, LocaleString name, String key) {
        String sql = "update t_bas_printtplinfo set fname = ?, fnumber = ? where fprinttplid = ?";
        // A null name writes NULL into fname instead of failing.
        SqlParameter[] params = {new SqlParameter("fname", Types.VARCHAR, name == null ? null : name.getLocaleValue()),
            new SqlParameter("fnumber", Types.VARCHAR, key), new SqlParameter("fprinttplid", Types.VARCHAR, id)};
        // Rows are matched by template id; an id with no row changes nothing.
        DB.execute(DBRoute.basedata, sql, params);
    }
}
