/*
 * Builds the IYXAPI a game uses, always backed by YXAPIImpl.
 */
package im.yixin.sdk.api;

import android.content.Context;

public final class YXAPIFactory {
    private YXAPIFactory() {
    }

    public static IYXAPI createYXAPI(Context context, String appId) {
        return new YXAPIImpl(context, appId);
    }
}
