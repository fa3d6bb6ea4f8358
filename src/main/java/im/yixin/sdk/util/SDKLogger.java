package im.yixin.sdk.util;

import android.util.Log;

/**
 * Logs of the SDK, written to android.util.Log under the simple name of the calling class.
 */
public final class SDKLogger {
    private SDKLogger() {
    }

    public static void d(Class<?> clazz, String msg) {
        Log.d(tag(clazz), msg);
    }

    public static void i(Class<?> clazz, String msg) {
        Log.i(tag(clazz), msg);
    }

    public static void e(Class<?> clazz, String msg) {
        Log.e(tag(clazz), msg);
    }

    public static void e(Class<?> clazz, String msg, Throwable tr) {
        Log.e(tag(clazz), msg, tr);
    }

    private static String tag(Class<?> clazz) {
        return clazz == null ? "YXSDK" : clazz.getSimpleName();
    }
}
