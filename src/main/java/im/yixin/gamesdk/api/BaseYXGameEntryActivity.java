package im.yixin.gamesdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.BaseResp;
import im.yixin.sdk.api.IYXAPICallbackEventHandler;

/**
 * Base of the game's yxapi.YXEntryActivity: every Intent it receives, from the messenger app or
 * from the auth dialog, is handed to the game API, which calls back onReq or onResp.
 */
public abstract class BaseYXGameEntryActivity extends Activity implements IYXAPICallbackEventHandler {

    protected abstract YXGameApi getIYXGameApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIYXGameApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        getIYXGameApi().handleIntent(intent, this);
    }

    @Override
    public abstract void onReq(BaseReq req);

    @Override
    public abstract void onResp(BaseResp resp);
}
