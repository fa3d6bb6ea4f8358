/*
 * Stand-in for the messenger app (package "im.yixin"), which cannot be had: it answers the
 * requests that the SDK sends it (IYXAPI.sendRequest) the way im.yixin.sdk.channel.YXMessageProtocol
 * defines, and announces its own start. A sign-in request is answered with a SendAuthToYX.Resp
 * holding a code that the server's /oauth/authorize issues (the server named by the system
 * property yx.sdk.server, else the open platform); a message request is answered as sent.
 * Answers go to the game's <package>.yxapi.YXEntryActivity.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.BaseResp;
import im.yixin.sdk.api.SendAuthToYX;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.channel.YXMessageProtocol;
import im.yixin.sdk.util.StringUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class MessengerAppStandIn {
    private MessengerAppStandIn() {
    }

    /**
     * Answers a request Intent sent to the messenger app and returns the Intent it started, or
     * null when the request is refused (bad checksum, not a request, unknown type).
     */
    public static Intent answer(Context context, Intent request) throws IOException {
        YXMessageProtocol message = YXMessageProtocol.readFromIntent(request);
        if (message == null || !message.isValid() || request.getExtras() == null
                || !YXMessageProtocol.COMMAND_SEND_REQ.equals(message.getCommand())) {
            return null;
        }
        BaseReq req = BaseReq.create(request.getExtras());
        BaseResp resp;
        if (req instanceof SendAuthToYX.Req) {
            SendAuthToYX.Req auth = (SendAuthToYX.Req) req;
            SendAuthToYX.Resp authResp = new SendAuthToYX.Resp();
            authResp.state = auth.state;
            authResp.code = authorize(message.getAppId(), auth.redirectUrl, auth.state);
            authResp.errCode = authResp.code == null ? -1 : 0;
            resp = authResp;
        } else if (req instanceof SendMessageToYX.Req) {
            resp = new SendMessageToYX.Resp();
        } else {
            return null;
        }
        resp.transaction = req.transaction;

        String game = message.getAppPackage();
        Intent answer = new Intent().setClassName(game, game + ".yxapi.YXEntryActivity");
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        answer.putExtras(bundle);
        YXMessageProtocol.create(YXMessageProtocol.COMMAND_ON_RESP, message.getAppId(), YXMessageProtocol.YIXIN_PACKAGE)
                .writeToIntent(answer);
        answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(answer);
        return answer;
    }

    /**
     * The messenger app's start announcement, upon which games register again.
     */
    public static void announceStart(Context context) {
        Intent intent = new Intent(YXMessageProtocol.ACTION_REFRESH_YXAPP);
        YXMessageProtocol.create(YXMessageProtocol.COMMAND_START, "", YXMessageProtocol.YIXIN_PACKAGE)
                .writeToIntent(intent);
        context.sendBroadcast(intent);
    }

    /**
     * Signs in at the server as a browser would and reads the code from its redirect; null when
     * the server issues none.
     */
    private static String authorize(String appId, String redirectUrl, String state) throws IOException {
        String server = System.getProperty("yx.sdk.server", "https://open.yixin.im");
        String url = server + "/oauth/authorize?response_type=code&client_id=" + URLEncoder.encode(appId, "UTF-8")
                + "&redirect_uri=" + URLEncoder.encode(redirectUrl == null ? "" : redirectUrl, "UTF-8")
                + "&state=" + URLEncoder.encode(state == null ? "" : state, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        try {
            String location = conn.getResponseCode() / 100 == 3 ? conn.getHeaderField("Location") : null;
            String code = location == null ? null : StringUtil.parseUrl(location).getString("code");
            return StringUtil.isBlank(code) ? null : code;
        } finally {
            conn.disconnect();
        }
    }
}
