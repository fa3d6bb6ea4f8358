/*
 * Checks that YXAuthDialog, shown over a Robolectric activity for a sign-in request, turns the
 * URLs its WebView starts loading into a SendAuthToYX.Resp. That Resp is started as an Intent at
 * the game's YXEntryActivity. IYXAPI.handleIntent must decode the Intent only for the app id it
 * was made for and only with its checksum intact. setUp shows a new dialog before each test,
 * redirect fakes a page start, and result decodes the next started Intent through handler.
 */
package im.yixin.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.BaseResp;
import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.IYXAPICallbackEventHandler;
import im.yixin.sdk.api.SendAuthToYX;
import im.yixin.sdk.api.YXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YXAuthDialogTest {
    private static final String APP_ID = "ga20261217standin";
    private static final String REDIRECT = "https://open.yixin.im/resource/oauth2_callback.html";

    private YXAuthDialog dialog;
    private final List<BaseResp> resps = new ArrayList<>();
    /**
     * Stores every decoded response in resps for result() to take; a request decoded from the
     * dialog's Intent fails the test at once.
     */
    private final IYXAPICallbackEventHandler handler = new IYXAPICallbackEventHandler() {
        @Override
        public void onReq(BaseReq req) {
            throw new AssertionError("onReq");
        }

        @Override
        public void onResp(BaseResp resp) {
            resps.add(resp);
        }
    };

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SendAuthToYX.Req req = new SendAuthToYX.Req();
        req.redirectUrl = REDIRECT;
        req.state = "st";
        req.transaction = "tx";
        dialog = new YXAuthDialog(activity, APP_ID, req);
        dialog.show();
    }

    /**
     * Depth-first search that starts with view itself and returns the first view of the type in
     * child order, or null when there is none, so tests reach the dialog's WebView and close
     * button by class alone.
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

    private void redirect(String url) {
        WebView webView = find(dialog.getWindow().getDecorView(), WebView.class);
        // Calls the WebViewClient the dialog installed as if loading of url had begun, with no
        // page fetched, so the dialog has to act on the URL at page start.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    /** The result sent to the game's YXEntryActivity, read back through IYXAPI.handleIntent. */
    private SendAuthToYX.Resp result() {
        // getNextStartedActivity removes the Intent it returns, so each call reads the next
        // result; if the dialog started nothing it gives null and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.netease.rz.yxapi.YXEntryActivity", intent.getComponent().getClassName());
        assertTrue(YXAPIFactory.createYXAPI(RuntimeEnvironment.getApplication(), APP_ID).handleIntent(intent, handler));
        return (SendAuthToYX.Resp) resps.remove(0);
    }

    @Test
    public void redirectWithCodeSendsTheCodeToTheGame() {
        // The code arrives percent-encoded: %2B has to come back as '+'.
        redirect(REDIRECT + "?code=c%2B1&state=st");
        SendAuthToYX.Resp resp = result();
        assertEquals(0, resp.errCode);
        assertEquals("c+1", resp.code);
        assertEquals("st", resp.state);
        // transaction is not in the redirect; it can only come from the request built in setUp.
        assertEquals("tx", resp.transaction);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void handleIntentRefusesAWrongChecksumOrAnotherApp() {
        redirect(REDIRECT + "?code=c1");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        IYXAPI other = YXAPIFactory.createYXAPI(RuntimeEnvironment.getApplication(), "ga-other");
        // The Intent was made for APP_ID, so an IYXAPI for another app refuses it; rewriting the
        // content to name that app still fails, and so does dropping the checksum.
        assertFalse(other.handleIntent(intent, handler));
        intent.putExtra("_yxmessage_content", "yixin://onresp?appid=ga-other");
        assertFalse(other.handleIntent(intent, handler));
        intent.removeExtra("_yxmessage_checksum");
        assertFalse(other.handleIntent(intent, handler));
        assertTrue(resps.isEmpty());
    }

    @Test
    public void errorRedirectSendsMinusOne() {
        redirect(REDIRECT + "?error=access_denied&state=st");
        SendAuthToYX.Resp resp = result();
        assertEquals(-1, resp.errCode);
        assertNull(resp.code);
    }

    @Test
    public void closeAndBackSendMinusFour() {
        // The first ImageView in the dialog's tree is taken as its close button; the drawable
        // check makes sure it shows an icon.
        ImageView close = find(dialog.getWindow().getDecorView(), ImageView.class);
        assertNotNull(close.getDrawable());
        close.performClick();
        assertEquals(-4, result().errCode);
        assertFalse(dialog.isShowing());

        // Shows the same dialog again to check that the back key also answers -4.
        dialog.show();
        dialog.onBackPressed();
        assertEquals(-4, result().errCode);
    }
}
