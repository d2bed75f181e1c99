package kd.bos.stub;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/** Test helpers: files in the file service, its path mappings and the temp-file cache, attachment maps, forms opened and controls called through the host, and waiting for the helpers' background work. */
public class TestData {

    /**
     * The file name is the text after the last '/', so "docs/a.txt" gives "a.txt". A path with no
     * '/' is used whole as the name. Gives what the upload returns.
     */
    public static String storeFile(String path, String text) {
        return FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(path.substring(path.lastIndexOf('/') + 1), path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    public static String tempFile(String name, String text) {
        // 7200 seconds keeps the file cached for two hours, longer than any test runs.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, text.getBytes(StandardCharsets.UTF_8), 7200);
    }

    /** A row of a file-path mapping table, as the file service writes it. */
    public static void map(String table, String fileId, String path) {
        // 12 is java.sql.Types.VARCHAR. Only the two values are bound; the table name goes into
        // the statement text as given.
        DB.execute(DBRoute.base, "insert into " + table + " (ffileid, fpath) values (?, ?)",
                new SqlParameter[] {new SqlParameter("ffileid", 12, fileId), new SqlParameter("fpath", 12, path)});
    }

    public static Map<String, Object> attachment(String uid, String name, Object size, String url) {
        Map<String, Object> attach = new HashMap<>();
        attach.put("uid", uid);
        attach.put("name", name);
        attach.put("size", size);
        attach.put("url", url);
        return attach;
    }

    /** A file the client has uploaded into the temp-file cache, as it reports it. */
    public static Map<String, Object> uploaded(String uid, String name, String text) {
        // The size is the character count of the text, which equals its UTF-8 byte count only for
        // ASCII text.
        Map<String, Object> att = attachment(uid, name, text.length(), tempFile(name, text));
        att.put("status", "success");
        return att;
    }

    /** A form opened through the host, as the client opens it, with what its binding sent dropped. */
    public static Host open(String form, Object pk) {
        Host host = new Host();
        // The pk is written into the JSON as it is, so a string key must come already quoted. A
        // null pk leaves the key out.
        host.handle(pk == null ? "{\"open\":\"" + form + "\"}" : "{\"open\":\"" + form + "\",\"pk\":" + pk + "}");
        // Dropping what the open queued keeps it out of the next response.
        host.getView().getClient().drain();
        return host;
    }

    /** Calls a control's method through the host, its arguments sent as JSON as the client sends them; gives what the host printed. */
    public static JSONObject call(Host host, String key, String method, Object... args) {
        // Map.of throws on a null key, method or args array. The args are sent as a JSON array.
        return JSON.parseObject(host.handle(JSON.toJSONString(Map.of("key", key, "method", method, "args", args))));
    }

    /** Waits up to five seconds for work done in the background. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 tries of 50 ms, which is five seconds. The loop stops as soon as done holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checks once more after the last sleep, so work that ends in that final interval still
        // passes.
        assertTrue(done.getAsBoolean(), "background work did not finish");
    }
}
