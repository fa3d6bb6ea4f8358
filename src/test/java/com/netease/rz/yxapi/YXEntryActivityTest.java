/*
 * Drives the game's YXEntryActivity under Robolectric with the two kinds of answer it receives:
 * the auth dialog's redirect and Intents from the messenger app. Each test checks the toasts
 * shown, the messages forwarded to Unity through UnityPlayer.sentMessages, and the requests the
 * test server from GameApiTestBase received. fromMessenger builds messenger Intents with an
 * envelope signed for the messenger's package. start asserts that an Intent targets
 * YXEntryActivity before creating the activity.
 */
package com.netease.rz.yxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import im.yixin.gamesdk.api.GameApiTestBase;
import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.BaseResp;
import im.yixin.sdk.api.SendAuthToYX;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.ShowYXMessageFromYX;
import im.yixin.sdk.channel.YXMessageProtocol;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's YXEntryActivity started with the answers of the auth dialog and of the messenger app.
 */
public class YXEntryActivityTest extends GameApiTestBase {

    /**
     * The redirect URL the tests feed to the dialog's WebView client to finish or fail the
     * sign-in.
     */
    private static final String REDIRECT = "https://open.yixin.im/resource/oauth2_callback.html";

    @Test
    public void signInThroughTheDialogSendsTheTokenToUnity() throws Exception {
        api.login(game, null, (code, data) -> { });
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // Simulates a redirect carrying a code the test server issued, after which YXEntryActivity
        // is the next started activity.
        shadowOf(web).getWebViewClient().onPageStarted(web, REDIRECT + "?code=" + server.authorize(), null);
        Activity entry = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(ShadowToast.showedToast("授权成功"));

        // The token exchange runs asynchronously, so the test waits for the first Unity message
        // before checking that it carries the token.
        waitFor(() -> !UnityPlayer.sentMessages.isEmpty());
        assertArrayEquals(new String[]{"PublishChannelHandler", "OnGetAuthCode", api.getToken()},
                UnityPlayer.sentMessages.get(0));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // Exactly one token request reached the server.
        assertEquals(1, server.received("/oauth/token").size());
        waitFor(entry::isFinishing);
    }

    @Test
    public void failedSignInsAreSentToUnityWithTheirCode() throws Exception {
        api.login(game, null, (code, data) -> { });
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().onPageStarted(web, REDIRECT + "?error=access_denied", null);
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        api.login(game, null, (code, data) -> { });
        ShadowDialog.getLatestDialog().onBackPressed();
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        SendAuthToYX.Resp cancelled = new SendAuthToYX.Resp();
        cancelled.errCode = -2;
        start(fromMessenger(cancelled, null, YXMessageProtocol.COMMAND_ON_RESP));

        // Expected codes in order: -1 from the redirect's error, -4 from backing out of the
        // dialog, and -2 from the messenger's cancelled response.
        String[] codes = {"-1", "-4", "-2"};
        assertEquals(3, UnityPlayer.sentMessages.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new String[]{"PublishChannelHandler", "HandleFailedOauthCode", codes[i]},
                    UnityPlayer.sentMessages.get(i));
        }
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
        // None of the three failures reached the token endpoint.
        assertTrue(server.received("/oauth/token").isEmpty());

        // an authorized code that the server refuses: the token fetch fails with 1
        SendAuthToYX.Resp refused = new SendAuthToYX.Resp();
        refused.code = "never-issued";
        Activity entry = start(fromMessenger(refused, null, YXMessageProtocol.COMMAND_ON_RESP));
        // The refused exchange is the fourth Unity message, after the three above.
        waitFor(() -> UnityPlayer.sentMessages.size() == 4);
        assertArrayEquals(new String[]{"PublishChannelHandler", "HandleFailedOauthCode", "1"},
                UnityPlayer.sentMessages.get(3));
        waitFor(entry::isFinishing);
    }

    @Test
    public void shareResultsShowToastsAndFailuresReachUnity() throws Exception {
        SendMessageToYX.Resp ok = new SendMessageToYX.Resp();
        start(fromMessenger(ok, null, YXMessageProtocol.COMMAND_ON_RESP));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // A successful share sends nothing to Unity.
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        SendMessageToYX.Resp failed = new SendMessageToYX.Resp();
        failed.errCode = -3;
        start(fromMessenger(failed, null, YXMessageProtocol.COMMAND_ON_RESP));
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        // A failed share is forwarded to Unity with the same text as its toast.
        assertArrayEquals(new String[]{"PublishChannelHandler", "HandleSendFailedMessageReturn", "发送失败"},
                UnityPlayer.sentMessages.get(0));
    }

    @Test
    public void showMessageRequestRelaunchesTheGame() throws Exception {
        // A show-message request carries no response, so fromMessenger writes the request's bundle
        // under the send-request command.
        start(fromMessenger(null, new ShowYXMessageFromYX.Req(), YXMessageProtocol.COMMAND_SEND_REQ));
        // Lets queued work run before checking which activity was started.
        settle();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        // The relaunch must clear the activities above the game's activity.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** An Intent from the messenger app to the game's YXEntryActivity. */
    private static Intent fromMessenger(BaseResp resp, BaseReq req, String command) {
        Bundle bundle = new Bundle();
        if (resp != null) {
            resp.toBundle(bundle);
        } else {
            req.toBundle(bundle);
        }
        Intent intent = new Intent().setClassName("com.netease.rz", YXEntryActivity.class.getName());
        intent.putExtras(bundle);
        // The checksum covers the messenger's package, so the envelope passes the isValid check in
        // handleIntent.
        return YXMessageProtocol.create(command, "ga20261217standin", "im.yixin").writeToIntent(intent);
    }

    private static Activity start(Intent intent) {
        assertEquals(YXEntryActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so its lifecycle callbacks
        // have run before the asserts.
        return Robolectric.buildActivity(YXEntryActivity.class, intent).setup().get();
    }
}
