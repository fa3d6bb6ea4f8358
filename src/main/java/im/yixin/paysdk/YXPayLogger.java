package im.yixin.paysdk;

import android.util.Log;

/**
 * Logs of the pay SDK, written to android.util.Log under the simple name of the calling class.
 */
public final class YXPayLogger {
    private YXPayLogger() {
    }

    public static void d(Class<?> clazz, String msg) {
        Log.d(clazz.getSimpleName(), msg);
    }

    public static void i(Class<?> clazz, String msg) {
        Log.i(clazz.getSimpleName(), msg);
    }

    public static void e(Class<?> clazz, String msg) {
        Log.e(clazz.getSimpleName(), msg);
    }
}
