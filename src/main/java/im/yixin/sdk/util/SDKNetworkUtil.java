/*
 * Expires a URL's WebView cookies by overwriting each one with an empty value dated at the epoch.
 */
package im.yixin.sdk.util;

import android.content.Context;
import android.webkit.CookieManager;

public final class SDKNetworkUtil {
    private SDKNetworkUtil() {
    }

    /**
     * Expires every cookie that the WebView holds for the URL.
     */
    public static void clearCookies(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        if (cookies == null) {
            return;
        }
        for (String cookie : cookies.split(";")) {
            // Each "name=value" entry keeps only its trimmed name, so "a=1; b=2" yields a and b.
            String name = cookie.split("=", 2)[0].trim();
            if (name.length() > 0) {
                cookieManager.setCookie(url, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            }
        }
        // Writes the changed cookies to persistent storage.
        cookieManager.flush();
    }
}
