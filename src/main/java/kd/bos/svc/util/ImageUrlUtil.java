package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.session.EncreptSessionUtils;

/**
 * Image URLs that open without a login: each carries the encrypted session.
 */
public class ImageUrlUtil {

    public static List<String> getImageFreeUrl(List<String> urls) {
        List<String> free = new ArrayList<>(urls.size());
        for (String url : urls) {
            // A URL that already contains kdedcba= is kept as it is, so running a list through
            // twice encrypts nothing twice.
            free.add(url.contains("kdedcba=") ? url : EncreptSessionUtils.encryptSession(url));
        }
        return free;
    }
}
