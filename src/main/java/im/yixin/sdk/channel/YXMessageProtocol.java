package im.yixin.sdk.channel;

import android.content.Intent;
import android.net.Uri;

/**
 * The envelope of every Intent exchanged between the messenger app and a game. Its extras hold
 * the SDK version, the sender's package, the content ("yixin://COMMAND?appid=APPID") and a
 * checksum of content + version under the sender's package (YXMessageUtil). A request or
 * response rides beside it in the extras that BaseReq/BaseResp.toBundle write.
 */
public class YXMessageProtocol {
    public static final String YIXIN_PACKAGE = "im.yixin";
    public static final long SDK_VERSION = 10002L;

    public static final String EXTRA_SDK_VERSION = "_yxmessage_sdkVersion";
    public static final String EXTRA_APP_PACKAGE = "_yxmessage_appPackage";
    public static final String EXTRA_CONTENT = "_yxmessage_content";
    public static final String EXTRA_CHECKSUM = "_yxmessage_checksum";

    /** Commands: a game's or the messenger app's request, the answer to one, (un)registering a game. */
    public static final String COMMAND_SEND_REQ = "sendreq";
    public static final String COMMAND_ON_RESP = "onresp";
    public static final String COMMAND_REGISTER = "registerapp";
    public static final String COMMAND_UNREGISTER = "unregisterapp";
    public static final String COMMAND_START = "start";

    /** Broadcast by the messenger app when it starts; games then register again. */
    public static final String ACTION_REFRESH_YXAPP = "im.yixin.sdk.api.Intent.ACTION_REFRESH_YXAPP";
    /** Broadcasts to the messenger app. */
    public static final String ACTION_REGISTER_APP = "im.yixin.sdk.api.Intent.ACTION_REGISTER_APP";
    public static final String ACTION_UNREGISTER_APP = "im.yixin.sdk.api.Intent.ACTION_UNREGISTER_APP";
    /** Activities of the messenger app: sign-in, sending a message, collecting a message. */
    public static final String ACTION_OAUTH = "im.yixin.sdk.api.Intent.ACTION_OAUTH";
    public static final String ACTION_SEND_MESSAGE = "im.yixin.sdk.api.Intent.ACTION_SEND_MESSAGE";
    public static final String ACTION_COLLECT = "im.yixin.sdk.api.Intent.ACTION_COLLECT";

    private final long mSdkVersion;
    private final String mAppPackage;
    private final String mContent;
    private final String mCheckSum;

    private YXMessageProtocol(long sdkVersion, String appPackage, String content, String checkSum) {
        mSdkVersion = sdkVersion;
        mAppPackage = appPackage;
        mContent = content;
        mCheckSum = checkSum;
    }

    /**
     * A message of this SDK version from the app of appPackage.
     */
    public static YXMessageProtocol create(String command, String appId, String appPackage) {
        String content = "yixin://" + command + "?appid=" + appId;
        return new YXMessageProtocol(SDK_VERSION, appPackage, content,
                YXMessageUtil.generateCheckSum(content + SDK_VERSION, appPackage));
    }

    public static YXMessageProtocol readFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        Object checkSum = intent.getExtras() == null ? null : intent.getExtras().get(EXTRA_CHECKSUM);
        return new YXMessageProtocol(intent.getLongExtra(EXTRA_SDK_VERSION, 0),
                intent.getStringExtra(EXTRA_APP_PACKAGE), intent.getStringExtra(EXTRA_CONTENT),
                checkSum == null ? null : checkSum.toString());
    }

    public Intent writeToIntent(Intent intent) {
        intent.putExtra(EXTRA_SDK_VERSION, mSdkVersion);
        intent.putExtra(EXTRA_APP_PACKAGE, mAppPackage);
        intent.putExtra(EXTRA_CONTENT, mContent);
        intent.putExtra(EXTRA_CHECKSUM, mCheckSum);
        return intent;
    }

    /**
     * True when content, version and sender's package match the checksum.
     */
    public boolean isValid() {
        return mContent != null && mCheckSum != null
                && mCheckSum.equals(YXMessageUtil.generateCheckSum(mContent + mSdkVersion, mAppPackage));
    }

    public String getCommand() {
        return mContent == null ? null : Uri.parse(mContent).getHost();
    }

    public String getAppId() {
        return mContent == null ? null : Uri.parse(mContent).getQueryParameter("appid");
    }

    public String getAppPackage() {
        return mAppPackage;
    }
}
