/*
 * Hands out one Handler on the main looper, created lazily under the class lock and replaced when
 * the stored one is bound to any other looper; the Context overload ignores its argument.
 */
package im.yixin.gamesdk.inner.support.infra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The handler shared by the SDK, bound to the main looper.
 */
public final class Handlers {

    private static Handler sHandler;

    private Handlers() {
    }

    public static synchronized Handler sharedHandler() {
        if (sHandler == null || sHandler.getLooper() != Looper.getMainLooper()) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    public static Handler sharedHandler(Context context) {
        return sharedHandler();
    }
}
