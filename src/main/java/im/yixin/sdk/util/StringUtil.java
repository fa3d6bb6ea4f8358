/*
 * Offers blank checks and parsing of a URL query into a Bundle of decoded strings.
 */
package im.yixin.sdk.util;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isBlank(String s) {
        // Whitespace-only text counts as blank, so "  " is blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * The query of the URL as a Bundle of decoded names and values; a name without "=" gets "".
     */
    public static Bundle parseUrl(String url) {
        Bundle values = new Bundle();
        if (url == null) {
            return values;
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return values;
        }
        // The fragment is cut off, so "x?a=1#f" gives a = "1".
        int end = url.indexOf('#', start);
        String query = url.substring(start + 1, end < 0 ? url.length() : end);
        for (String pair : query.split("&")) {
            // Skips the empty pairs that "&&" or a trailing "&" produce.
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A repeated name keeps its last value, because putString overwrites. For example,
            // "?a=1&b&a=%20" gives a = " " and b = "".
            values.putString(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return values;
    }

    private static String decode(String s) {
        try {
            // Decodes '+' as a space and %XX escapes as UTF-8 bytes.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
