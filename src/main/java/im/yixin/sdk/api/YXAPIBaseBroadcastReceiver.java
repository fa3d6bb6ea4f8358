package im.yixin.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.yixin.sdk.channel.YXMessageProtocol;

/**
 * Registers the game again when the messenger app announces its start
 * (YXMessageProtocol.ACTION_REFRESH_YXAPP). The game's subclass is declared in its manifest.
 */
public abstract class YXAPIBaseBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && YXMessageProtocol.ACTION_REFRESH_YXAPP.equals(intent.getAction())) {
            YXAPIFactory.createYXAPI(context, getAppId(context)).registerApp();
            onAfterYixinStart(YXMessageProtocol.readFromIntent(intent));
        }
    }

    protected abstract String getAppId(Context context);

    protected void onAfterYixinStart(YXMessageProtocol message) {
    }
}
