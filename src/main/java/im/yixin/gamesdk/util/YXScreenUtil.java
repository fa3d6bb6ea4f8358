/*
 * Caches the display width and height in pixels in static fields; they stay 0 until GetInfo is
 * called and change only when it is called again.
 */
package im.yixin.gamesdk.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Keeps the screen size read from the display metrics.
 */
public final class YXScreenUtil {

    public static int screenWidth;
    public static int screenHeight;

    private YXScreenUtil() {
    }

    public static void GetInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
}
