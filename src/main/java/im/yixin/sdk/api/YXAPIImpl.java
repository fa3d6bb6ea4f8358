/*
 * Implements IYXAPI by exchanging Intents with the messenger app's package: broadcasts to
 * register, activity starts that carry requests, and parsing of Intents that come back. Each
 * outgoing Intent gets a YXMessageProtocol envelope built from the app id and this app's package.
 * handleIntent accepts only envelopes whose checksum verifies and whose app id matches, then
 * rebuilds a BaseResp or BaseReq from the extras for the handler.
 */
package im.yixin.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import im.yixin.sdk.channel.YXMessageProtocol;
import im.yixin.sdk.util.SDKLogger;

/**
 * IYXAPI over Intents to and from the messenger app (package "im.yixin"), in the form of
 * YXMessageProtocol.
 */
class YXAPIImpl implements IYXAPI {
    private final Context mContext;
    private final String mAppId;

    YXAPIImpl(Context context, String appId) {
        // Keeps the application context when there is one, so an activity passed in is not
        // retained.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAppId = appId;
    }

    @Override
    public boolean registerApp() {
        if (!isYXAppInstalled()) {
            return false;
        }
        broadcast(YXMessageProtocol.ACTION_REGISTER_APP, YXMessageProtocol.COMMAND_REGISTER);
        return true;
    }

    @Override
    public void unRegisterApp() {
        broadcast(YXMessageProtocol.ACTION_UNREGISTER_APP, YXMessageProtocol.COMMAND_UNREGISTER);
    }

    private void broadcast(String action, String command) {
        Intent intent = new Intent(action).setPackage(YXMessageProtocol.YIXIN_PACKAGE);
        // The envelope names this app's package, and its checksum is computed over that package.
        YXMessageProtocol.create(command, mAppId, mContext.getPackageName()).writeToIntent(intent);
        mContext.sendBroadcast(intent);
    }

    /**
     * The Intent that starts the messenger app's activity for a request of this action.
     */
    private static Intent requestIntent(String action) {
        return new Intent(action).setPackage(YXMessageProtocol.YIXIN_PACKAGE);
    }

    @Override
    public boolean sendRequest(BaseReq req) {
        if (req == null || !isYXAppInstalled()) {
            return false;
        }
        // Sign-in requests go to the OAuth activity; every other request type goes to the
        // send-message activity.
        Intent intent = requestIntent(req instanceof SendAuthToYX.Req
                ? YXMessageProtocol.ACTION_OAUTH : YXMessageProtocol.ACTION_SEND_MESSAGE);
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        intent.putExtras(bundle);
        YXMessageProtocol.create(YXMessageProtocol.COMMAND_SEND_REQ, mAppId, mContext.getPackageName())
                .writeToIntent(intent);
        // Needed because mContext may be the application context, which cannot start an activity
        // outside a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A missing target activity or any other start failure is logged and reported as
            // false.
            mContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            SDKLogger.e(YXAPIImpl.class, "sendRequest - send fail", e);
            return false;
        }
    }

    @Override
    public boolean isYXAppInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(YXMessageProtocol.YIXIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean isSupportOauth() {
        return supports(YXMessageProtocol.ACTION_OAUTH);
    }

    @Override
    public boolean isSupportCollect() {
        return supports(YXMessageProtocol.ACTION_COLLECT);
    }

    private boolean supports(String action) {
        // An action counts as supported only when the package is installed and one of its
        // activities resolves the request Intent.
        return isYXAppInstalled()
                && mContext.getPackageManager().resolveActivity(requestIntent(action), 0) != null;
    }

    @Override
    public boolean handleIntent(Intent intent, IYXAPICallbackEventHandler handler) {
        YXMessageProtocol message = YXMessageProtocol.readFromIntent(intent);
        // Fails on a null intent, where readFromIntent returns null, or when the checksum doesn't
        // match content, version and sender package.
        if (message == null || !message.isValid()) {
            SDKLogger.e(YXAPIImpl.class, "handleIntent - checksum missing or wrong");
            return false;
        }
        // The app id in the content must equal ours, and there must be extras to rebuild the
        // request or response from.
        if (mAppId == null || !mAppId.equals(message.getAppId()) || intent.getExtras() == null) {
            SDKLogger.e(YXAPIImpl.class, "handleIntent - not for app " + mAppId);
            return false;
        }
        if (YXMessageProtocol.COMMAND_ON_RESP.equals(message.getCommand())) {
            BaseResp resp = BaseResp.create(intent.getExtras());
            if (resp != null) {
                handler.onResp(resp);
                return true;
            }
        } else if (YXMessageProtocol.COMMAND_SEND_REQ.equals(message.getCommand())) {
            BaseReq req = BaseReq.create(intent.getExtras());
            if (req != null) {
                handler.onReq(req);
                return true;
            }
        }
        return false;
    }
}
