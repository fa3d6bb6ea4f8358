package im.yixin.sdk.api;

import android.content.Intent;

/**
 * The game's side of the exchange with the messenger app; made by YXAPIFactory.
 */
public interface IYXAPI {
    boolean registerApp();

    void unRegisterApp();

    boolean sendRequest(BaseReq req);

    boolean isYXAppInstalled();

    boolean isSupportOauth();

    boolean isSupportCollect();

    boolean handleIntent(Intent intent, IYXAPICallbackEventHandler handler);
}
