package kd.bos.form.control;

/**
 * Reads the query parameters of attachment and temp-file URLs.
 */
public class UrlUtil {

    /**
     * The value of the query parameter, as it stands in the URL; null when the URL has none.
     */
    public static String getParam(String url, String name) {
        int query = url.indexOf('?');
        if (query < 0) {
            return null;
        }
        for (String pair : url.substring(query + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
