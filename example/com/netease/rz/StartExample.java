/*
 * The README's start (not a test): plays the Unity game's part, and no more, under Robolectric on
 * the server stand-in with example/standin-data.json. It starts the SDK, signs in through the auth
 * dialog (answering its redirect as the browser would), shows the bubble and taps it, starts a pay,
 * and prints each result as it comes back.
 */
package com.netease.rz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.rz.yxapi.YXEntryActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import im.yixin.gamesdk.activity.YXComponentActivity;
import im.yixin.gamesdk.api.YXGameApi;
import im.yixin.gamesdk.api.YXGameApiFactory;
import im.yixin.gamesdk.inner.floatwindow.YXFloatView;
import im.yixin.gamesdk.util.YXResUtil;
import im.yixin.paysdk.YXPayApi;
import im.yixin.paysdk.YXTrade;
import im.yixin.paysdk.paygate.PayGateActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static final String REDIRECT = "https://open.yixin.im/resource/oauth2_callback.html";

    @Test
    public void run() throws Exception {
        // The server is started before the activity and SDK are created, so the yx.sdk.server
        // property is already set for them; the finally block undoes both.
        StandInServer server = StandInServer.start(0, new File("example/standin-data.json"));
        System.setProperty("yx.sdk.server", server.url());
        try {
            // setup() takes the activity through create, start and resume before the SDK instance
            // is made from it.
            Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            YXGameApi api = YXGameApiFactory.getApiInstance(game);
            print("SDK started for game " + api.getGameId() + " on " + server.url());

            // Sign in: with no token the SDK answers 1 and opens the auth dialog.
            api.login(game, null, (code, data) -> print("login answered " + code));
            settle(200);
            Dialog dialog = ShadowDialog.getLatestDialog();
            print("auth dialog showing: " + (dialog != null && dialog.isShowing()));
            // find walks the decor view depth-first and returns the first WebView, or null if
            // there is none.
            WebView page = find(dialog.getWindow().getDecorView(), WebView.class);
            // browse requests the sign-in page without following redirects and returns its
            // Location target, the URL a browser would load next.
            String redirect = browse(server.url() + "/oauth/authorize?response_type=code&client_id="
                    + api.getGameId() + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8") + "&state=example");
            print("the sign-in page redirects to " + redirect);
            // The target is reported to the page's own WebViewClient as if the WebView had begun
            // loading it; the Intent collected next is passed to YXEntryActivity.
            shadowOf(page).getWebViewClient().onPageStarted(page, redirect, null);
            Intent result = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Robolectric.buildActivity(YXEntryActivity.class, result).setup();
            // This polls at most 100 times. Each settle(50) sleeps 25 ms and advances the looper
            // 50 ms, so it waits up to 2.5 s of real time and 5 s of looper time; a sign-in that
            // never finishes just prints false below.
            for (int i = 0; i < 100 && !api.isLogin(); i++) {
                settle(50);
            }
            settle(500);
            print("signed in: " + api.isLogin() + ", token " + api.getToken());
            for (String[] m : UnityPlayer.sentMessages) {
                print("Unity got " + m[1] + "(" + m[2] + ")");
            }
            api.getAccountInfo((code, account) -> print("account: " + code + " "
                    + (account == null ? null : account.getNick())));
            settle(1000);

            // The bubble, then a tap on it, which opens the person index page.
            api.showBubble(game);
            settle(500);
            YXFloatView bubble = game.findViewById(YXFloatView.YX_FLOAT_VIEW_ID);
            print("bubble visible: " + (bubble.getVisibility() == View.VISIBLE));
            // A down and then an up at the same point with no move between them, the shape of a
            // tap.
            touch(bubble, MotionEvent.ACTION_DOWN);
            touch(bubble, MotionEvent.ACTION_UP);
            settle(200);
            // Robolectric records started activities instead of launching them, so the tap's
            // Intent is read here and the page is built by hand below.
            Intent index = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            print("tap opens " + index.getComponent().getShortClassName() + " " + index.getExtras());
            Activity indexPage = Robolectric.buildActivity(YXComponentActivity.class, index).setup().get();
            settle(1500);
            TextView name = (TextView) YXResUtil.findViewById(indexPage, "yx_game_sdk_user_name");
            print("person index shows " + (name == null ? null : name.getText()));

            // A pay: the gate opens with the goods; the player goes back, which cancels it.
            YXTrade trade = new YXTrade("example-trade-1",
                    "https://pay-gateway.example/pay/gate?gameId=" + api.getGameId());
            new YXPayApi(game, code -> print("pay ended with " + code)).pay(trade);
            Intent gate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            PayGateActivity gatePage = Robolectric.buildActivity(PayGateActivity.class, gate).setup().get();
            // Forty 50 ms steps give 2 s of looper time and 1 s of sleep, interleaving background
            // threads with main-thread posts more finely than a single settle(2000).
            for (int i = 0; i < 40; i++) {
                settle(50);
            }
            TextView goods = (TextView) YXResUtil.findViewById(gatePage, "yx_pay_gate_good_name");
            TextView price = (TextView) YXResUtil.findViewById(gatePage, "yx_pay_gate_good_price");
            print("pay gate shows " + goods.getText() + " for " + price.getText());
            // Going back from the gate ends the pay, and the settle below gives the listener's
            // printed code time to appear.
            gatePage.onBackPressed();
            settle(200);
        } finally {
            // This runs even when a step throws, so the server and the property do not outlive the
            // run.
            server.stop();
            System.clearProperty("yx.sdk.server");
        }
    }

    /** Follows one step of the sign-in page as a browser would, giving the redirect's target. */
    private static String browse(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With redirect following off, the 3xx response itself is kept and its Location header can
        // be read; getHeaderField is what sends the request.
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        // The result is null when the response has no Location header.
        return location;
    }

    private static void touch(View v, int action) {
        // Down time and event time are 0, at (10, 10) with no meta state; recycle returns the
        // event to the pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The search is pre-order depth-first: the view itself first, then each child subtree in index
     * order; it returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void settle(long millis) throws InterruptedException {
        // The real sleep of half of millis lets network and worker threads progress; idleFor then
        // moves the main looper's clock by the full amount and runs what came due. For example,
        // settle(1000) sleeps 500 ms and runs tasks due within 1 s.
        Thread.sleep(millis / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
