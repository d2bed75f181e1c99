/*
 * Checks that the print template DAO plugin keeps one index row per template in t_bas_printtplinfo
 * and rewrites the template's script relations in t_meta_scriptrelpage on each save. Templates are
 * built in memory with a root print form and any plugins, saved or deleted through the plugin,
 * then read back with plain SQL whose columns are joined with "|".
 */
package kd.bos.metadata.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.PrintFormAp;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.stub.Host;

class PrintmetaDaoPluginTest {

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /**
     * The key, root key and name all derive from id, and the entity id is the demo bill key plus
     * "_entity"; any plugins go on the root form.
     */
    private static PrintMetadata template(String id, String isv, Plugin... plugins) {
        PrintMetadata meta = new PrintMetadata();
        meta.setId(id);
        meta.setKey(id + "_key");
        meta.setIsv(isv);
        meta.setEntityId(Host.DEMO_BILL + "_entity");
        meta.setName(new LocaleString("Template " + id));
        PrintFormAp root = new PrintFormAp();
        root.setKey(id + "_root");
        root.getPlugins().addAll(Arrays.asList(plugins));
        meta.setRootAp(root);
        return meta;
    }

    private static Plugin plugin(String fpk, int type, boolean enabled) {
        Plugin plugin = new Plugin();
        plugin.setFpk(fpk);
        plugin.setType(type);
        plugin.setEnabled(enabled);
        return plugin;
    }

    /**
     * Reads every row for the single parameter and joins all columns with "|"; a SQL null becomes
     * the text "null" through StringBuilder.append.
     */
    private static List<String> rows(String sql, String id) {
        return DB.query(DBRoute.basedata, sql, new SqlParameter[] {new SqlParameter("id", 12, id)}, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i == 1 ? "" : "|").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    private static List<String> index(String id) {
        return rows("select fbillformid, fcreatetime, fmodifierid, fcreatorid, fenable, fname, fnumber from t_bas_printtplinfo where fprinttplid = ?", id);
    }

    @Test
    void saveInsertsThenUpdatesTheIndexRowAndDeleteRemovesIt() {
        PrintmetaDaoPlugin plugin = new PrintmetaDaoPlugin();
        plugin.save(new AbstractMetadata[] {template("tpl1", "")});
        // The entity id demo_bill_entity is indexed as form demo_bill, and an empty isv leaves
        // creator and modifier at 0.
        assertEquals(List.of("demo_bill|2018-08-08 18:08:08|0|1|1|Template tpl1|tpl1_key"), index("tpl1"));

        // Saving the same id again updates the existing row instead of adding one, and with isv
        // "isv1" both creator and modifier become 10001.
        plugin.save(new AbstractMetadata[] {template("tpl1", "isv1")});
        assertEquals(List.of("demo_bill|2018-08-08 18:08:08|10001|10001|1|Template tpl1|tpl1_key"), index("tpl1"));

        plugin.saveRuntimeMeta(new AbstractMetadata[] {template("tpl2", "isv1")});
        // saveRuntimeMeta writes the index too; split index 3 is fcreatorid, which the isv sets to
        // 10001.
        assertEquals("10001", index("tpl2").get(0).split("\\|")[3]);

        plugin.delete("tpl1");
        assertEquals(List.of(), index("tpl1"));
        // delete removes only the given template's row, and tpl2 keeps its own.
        assertEquals(1, index("tpl2").size());
    }

    @Test
    void saveRewritesTheScriptRelationsOfATemplateWithScriptPlugins() {
        PrintmetaDaoPlugin plugin = new PrintmetaDaoPlugin();
        // Only type 1 plugins become script relations, so java1 is skipped; fenable follows the
        // plugin's enabled flag, so the disabled ks2 is stored as 0.
        plugin.save(new AbstractMetadata[] {template("tpl3", "", plugin("ks1", 1, true), plugin("java1", 0, true), plugin("ks2", 1, false))});
        String relations = "select fscriptid, fenable from t_meta_scriptrelpage where fpageid = ? order by fscriptid";
        assertEquals(List.of("ks1|1", "ks2|0"), rows(relations, "tpl3"));

        // Each save replaces the previous relations instead of adding to them, and a save with no
        // script plugins clears them all.
        plugin.save(new AbstractMetadata[] {template("tpl3", "", plugin("ks3", 1, true))});
        assertEquals(List.of("ks3|1"), rows(relations, "tpl3"));

        plugin.save(new AbstractMetadata[] {template("tpl3", "")});
        assertEquals(List.of(), rows(relations, "tpl3"));
    }
}
