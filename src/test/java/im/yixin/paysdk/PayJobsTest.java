/*
 * Runs the pay SDK's gate, Alipay, UnionPay, e-pay and webview flows against a StandInServer. Each
 * test starts its own server from a copy of the data file that adds a gate with no pay types. Most
 * flows begin with openGate, which calls YXPayApi.pay and builds the PayGateActivity the SDK
 * started; helpers then click pay types, take started intents with next, and turn the main looper
 * with until while server threads answer. Every code that reaches the YXPayDelegate is appended to
 * results, so assertions check the full sequence of reports. setUp clears the static API instance
 * and database so that no state carries over. tearDown restores the static answers set on PayTask
 * and PayActivity, and DEBUG_MODE.
 */
package im.yixin.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.unionpay.uppay.PayActivity;
import com.unity3d.player.UnityPlayerActivity;

import im.yixin.gamesdk.activity.YXComponentActivity;
import im.yixin.gamesdk.api.YXGameApiFactory;
import im.yixin.gamesdk.inner.support.db.YXSdkDB;
import im.yixin.paysdk.paygate.PayFailedActivity;
import im.yixin.paysdk.paygate.PayGateActivity;
import im.yixin.paysdk.paygate.WebViewPayActivity;
import im.yixin.paysdk.paygate.meta.YXPayResult;
import im.yixin.paysdk.paygate.meta.YXPayType;
import im.yixin.sdk.util.SDKHttpUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * The pay jobs on the server stand-in, whose data file has one gate with goods, three pay types
 * (Alipay, UnionPay, e-pay) and a lottery.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    private static final String GATE = "https://pay-gateway.example/pay/gate?gameId=ga20261217standin";
    /**
     * setUp adds this URL as a copy of the first gate with an empty payTypes array.
     */
    private static final String EMPTY_GATE = "https://pay-gateway.example/pay/gate-empty?gameId=ga20261217standin";
    /**
     * A query flag in notify page URLs; together with result=N it makes the webview report N or,
     * for 0, open the success screen.
     */
    private static final String CLOSE_FLAG = "yxpaysdk_webview_flag=notify_thirdpart_frontend";

    private StandInServer server;
    private Activity game;
    private final List<Integer> results = new ArrayList<>();
    /**
     * Every reported code is appended in order; tests compare the whole list.
     */
    private final YXPayDelegate delegate = results::add;

    @Before
    public void setUp() throws Exception {
        File data = File.createTempFile("standin", ".json");
        data.deleteOnExit();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File("src/test/resources/standin-data.json").toPath()), "UTF-8"));
        JSONArray gates = json.getJSONArray("payGates");
        // The first gate is copied through its JSON text so that changing url and payTypes leaves
        // the original gate untouched.
        gates.put(new JSONObject(gates.getJSONObject(0).toString()).put("url", EMPTY_GATE).put("payTypes", new JSONArray()));
        Files.write(data.toPath(), json.toString().getBytes("UTF-8"));
        server = StandInServer.start(0, data);
        System.setProperty("yx.sdk.server", server.url());
        // Clearing the static instance makes getApiInstance below build a new one in this test's
        // environment.
        setStatic(YXGameApiFactory.class, "yxGameApi", null);
        // The old database is closed before its static instance is cleared.
        if (YXSdkDB.get() != null) {
            YXSdkDB.get().close();
        }
        setStatic(YXSdkDB.class, "sInstance", null);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        YXGameApiFactory.getApiInstance(game);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("yx.sdk.server");
        // Static answers used by the PayTask and PayActivity classes; tests change them, so they
        // are reset to the values that later tests assume.
        PayTask.status = "6001";
        PayActivity.payResult = "cancel";
        YXPayConstants.DEBUG_MODE = false;
    }

    @Test
    public void gateShowsGoodsPayTypesAndLotteryBackCancelsBadDataFails() throws Exception {
        PayGateActivity gate = openGate(GATE);
        assertEquals("RZ", text(gate, "yx_pay_gate_game_name"));
        assertEquals("60 gems", text(gate, "yx_pay_gate_good_name"));
        assertEquals("￥6.00元", text(gate, "yx_pay_gate_good_price"));
        ListView types = view(gate, "yx_pay_gate_listview");
        // The three pay types from the data file.
        assertEquals(3, types.getAdapter().getCount());
        assertEquals("Alipay", ((TextView) view(types.getAdapter().getView(0, null, types), "yx_paygate_list_item_type_name")).getText().toString());
        assertEquals(View.VISIBLE, view(gate, "yx_pay_lottery_container").getVisibility());
        ListView lottery = view(gate, "yx_pay_lottery_listview");
        View row = lottery.getAdapter().getView(0, null, lottery);
        assertEquals("Pay 6 yuan, draw once", ((TextView) view(row, "yx_pay_lottery_item_desc")).getText().toString());
        assertEquals("One draw per order", ((TextView) view(row, "yx_pay_lottery_item_tip")).getText().toString());

        // Both the back button and system back report 1.
        view(gate, "yx_pay_gate_bt_back").performClick();
        assertTrue(gate.isFinishing());
        openGate(GATE).onBackPressed();
        assertEquals(List.of(1, 1), results);

        // A gate with no pay types closes at once and reports -1.
        PayGateActivity bad = openGate(EMPTY_GATE);
        assertTrue(bad.isFinishing());
        assertEquals(List.of(1, 1, -1), results);

        // An empty serial or a missing gate URL starts no gate.
        new YXPayApi(game, delegate).pay(new YXTrade("", GATE));
        new YXPayApi(game, delegate).pay(new YXTrade("t1", null));
        assertNull(next(PayGateActivity.class));
    }

    @Test
    public void alipayUnpaidCancelsOrFailsPaidPassesSignCheckToSuccessScreen() throws Exception {
        PayGateActivity gate = openGate(GATE);
        // With the default PayTask status, Alipay reports 1.
        pay(gate, 0);
        until(() -> !results.isEmpty());
        assertEquals(List.of(1), results);

        // Status "4000" reports -1.
        PayTask.status = "4000";
        pay(openGate(GATE), 0);
        until(() -> results.size() == 2);
        assertEquals(-1, (int) results.get(1));

        // Status "9000" first has the server check the signature, then opens the success screen
        // for this order.
        PayTask.status = "9000";
        gate = openGate(GATE);
        // The serial is read from the first pay type's URL before paying.
        String serial = serial(gate);
        pay(gate, 0);
        until(gate::isFinishing);
        assertEquals(1, server.received("/pay/epay/alipay/validate/signature").size());
        Intent success = next(YXComponentActivity.class);
        assertEquals(serial, success.getStringExtra("yxTradeSerialid"));
        assertEquals("pay_success", success.getStringExtra("activity_name"));
        // The 0 is reported only once the success screen has been built and destroyed.
        Robolectric.buildActivity(YXComponentActivity.class, success).setup().destroy();
        assertEquals(List.of(1, -1, 0), results);
    }

    @Test
    public void unionPayGetsOrderInfoFromSnCancelReportsOneSuccessOpensNotifyPage() throws Exception {
        PayGateActivity gate = openGate(GATE);
        pay(gate, 1);
        // UnionPay is started for a result, and its orderInfo is an 18-digit number taken from the
        // server's answer.
        ShadowActivity.IntentForResult started = awaitForResult(gate);
        String tn = started.intent.getStringExtra("orderInfo");
        assertTrue(tn, tn.matches("\\d{18}"));
        // With the default "cancel" answer, UnionPay reports 1.
        unionPayAnswers(gate, started);
        until(() -> !results.isEmpty());
        assertEquals(List.of(1), results);

        // After a success, the SDK opens a WebViewPayActivity on the notify URL carrying this
        // order's serial and closes the gate. That URL redirects to one with CLOSE_FLAG and
        // result=0.
        PayActivity.payResult = "success";
        gate = openGate(GATE);
        String serial = serial(gate);
        pay(gate, 1);
        unionPayAnswers(gate, awaitForResult(gate));
        Intent web = next(WebViewPayActivity.class);
        String notify = web.getStringExtra("yxtradeGateUrl");
        assertTrue(notify, notify.contains("/servlet/UnionpayMobilePay?from=app&orderId=" + serial));
        assertTrue(gate.isFinishing());
        assertTrue(navigate(notify), navigate(notify).contains(CLOSE_FLAG + "&result=0"));
    }

    @Test
    public void epayRequestsPayUrlOutsideDebugAndOpensWebViewInDebug() throws Exception {
        PayGateActivity gate = openGate(GATE);
        pay(gate, 2);
        // Outside debug mode, e-pay asks the server for the pay URL as JSON and opens no webview.
        until(() -> !server.received("/pay/trade/epay").isEmpty());
        assertEquals("json", server.received("/pay/trade/epay").get(0).get("responseType"));
        assertNull(next(WebViewPayActivity.class));

        Intent web = openEpayWebView();
        assertTrue(web.getStringExtra("yxtradeGateUrl").contains("/pay/trade/epay?trade_serialid="));
        // Debug mode opened the webview without a second server request.
        assertEquals(1, server.received("/pay/trade/epay").size());
    }

    @Test
    public void webViewPayCloseUrlCancelsResultZeroOpensSuccessOtherResultReported() throws Exception {
        Intent intent = openEpayWebView();
        WebViewPayActivity web = Robolectric.buildActivity(WebViewPayActivity.class, intent).setup().get();
        // The close URL is intercepted and closes the page, which reports 1.
        assertTrue(client(web).shouldOverrideUrlLoading(webView(web), server.url() + "/pay/closewebview"));
        assertTrue(web.isFinishing());

        web = Robolectric.buildActivity(WebViewPayActivity.class, intent).setup().get();
        // A notify page with result=3 reports 3.
        client(web).onPageFinished(webView(web), server.url() + "/pay/notify?" + CLOSE_FLAG + "&result=3");
        assertEquals(List.of(1, 3), results);

        WebViewPayActivity.registerPayDelegate(delegate);
        web = Robolectric.buildActivity(WebViewPayActivity.class, intent).setup().get();
        // result=0 opens the success screen with the same serial and does not itself report, so
        // results are unchanged.
        client(web).onPageFinished(webView(web), server.url() + "/pay/notify?" + CLOSE_FLAG + "&result=0");
        assertTrue(web.isFinishing());
        assertEquals(intent.getStringExtra("yxTradeSerialid"), next(YXComponentActivity.class).getStringExtra("yxTradeSerialid"));
        assertEquals(List.of(1, 3), results);
    }

    @Test
    public void successScreenShowsTransactionAndLotteryCopiesCodeAndReportsZero() throws Exception {
        YXPayUtil.onPaySuccess(game, delegate, serial(openGate(GATE)));
        ActivityController<YXComponentActivity> c = Robolectric.buildActivity(YXComponentActivity.class, next(YXComponentActivity.class)).setup();
        Activity screen = c.get();
        // The screen loads the pay result from the server; this waits until loading has ended.
        until(() -> view(screen, "yx_pay_loading_progress").getVisibility() == View.GONE);
        assertEquals("交易名称: 60 gems", text(screen, "yx_pay_gate_transaction_name"));
        assertEquals("交易金额: 6.00", text(screen, "yx_pay_gate_transaction_amount"));
        ViewGroup rows = view(screen, "yx_pay_gate_lottery_result_list");
        // Two lottery rows. The first carries a code with a copy button; the second has neither a
        // copy button nor a bottom line.
        assertEquals(2, rows.getChildCount());
        assertEquals("恭喜您！获得a gift code", ((TextView) view(rows.getChildAt(0), "yx_pay_gate_lottery_name")).getText().toString());
        assertEquals("礼品兑换码: LUCKY-6000", ((TextView) view(rows.getChildAt(0), "yx_pay_gate_lottery_desc")).getText().toString());
        view(rows.getChildAt(0), "yx_pay_gate_copy_button").performClick();
        ClipboardManager clip = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("LUCKY-6000", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, view(rows.getChildAt(1), "yx_pay_gate_copy_button").getVisibility());
        assertEquals(View.GONE, view(rows.getChildAt(1), "yx_pay_gate_lottery_bottom_line").getVisibility());
        view(screen, "yx_pay_gate_service_call").performClick();
        assertEquals(Intent.ACTION_CALL, shadowOf(screen).getNextStartedActivity().getAction());
        // Destroying the success screen reports 0.
        c.destroy();
        assertEquals(List.of(0), results);
    }

    @Test
    public void successScreenRetriesThreeTimesWhileNotReadyAndClosesOn400() throws Exception {
        // The server has no result for this serial.
        YXPayUtil.onPaySuccess(game, delegate, "T-unknown");
        Activity screen = Robolectric.buildActivity(YXComponentActivity.class, next(YXComponentActivity.class)).setup().get();
        // Up to 500 rounds of 100 ms looper time plus 20 ms of real time, so server answers and
        // retry delays can both complete.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(screen.isFinishing());
        // One first request plus three retries, after which the screen closes.
        assertEquals(4, server.received("/pay/epay/getPayResult").size());

        // With nothing listening, a failed request closes the screen as well.
        System.setProperty("yx.sdk.server", deadServer());
        YXPayUtil.onPaySuccess(game, delegate, "T-unknown");
        Activity closed = Robolectric.buildActivity(YXComponentActivity.class, next(YXComponentActivity.class)).setup().get();
        until(closed::isFinishing);
        assertTrue(closed.isFinishing());
    }

    @Test
    public void payFailedScreenBackReportsError() throws Exception {
        PayGateActivity gate = openGate(GATE);
        // The server is made unreachable only after the gate has loaded, so the payment itself
        // fails and a PayFailedActivity is started.
        System.setProperty("yx.sdk.server", deadServer());
        pay(gate, 0);
        until(gate::isFinishing);
        PayFailedActivity failed = Robolectric.buildActivity(PayFailedActivity.class, next(PayFailedActivity.class)).setup().get();
        failed.onBackPressed();
        assertEquals(List.of(-1), results);
    }

    @Test
    public void legacyWebviewLoadsGateAndEndsAlipayUnionPayAndCloseInDelegate() throws Exception {
        // The old WebviewActivity loads the gate URL. The test fetches the gate JSON itself to
        // obtain the Alipay parameter and the UnionPay URL that the page would supply.
        WebviewActivity.registerPayDelegate(delegate);
        Intent intent = new Intent(game, WebviewActivity.class).putExtra(YXPayApi.GATE_URL_KEY, GATE);
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals(GATE, shadowOf(webView(web)).getLastLoadedUrl());
        JSONArray types = new JSONObject(SDKHttpUtils.getInstance().get(GATE, null)).getJSONArray("payGateVOs");
        JSONObject alipay = new JSONObject(SDKHttpUtils.getInstance().get(types.getJSONObject(0).getString("url") + "&responseType=json", null));
        PayTask.status = "9000";
        // An alipay_sdk_result URL hands the parameter to Alipay; with status "9000" the signature
        // is checked at a different endpoint from the new gate, and the result is 0.
        client(web).shouldOverrideUrlLoading(webView(web), server.url() + "/pay/alipay_sdk_result?p=" + alipay.getString("alipay_param"));
        until(() -> !results.isEmpty());
        assertEquals(1, server.received("/pay/epay/validate/signature").size());
        assertEquals(List.of(0), results);

        // The delegate is registered again for each new WebviewActivity below.
        WebviewActivity.registerPayDelegate(delegate);
        web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        String upUrl = new JSONObject(SDKHttpUtils.getInstance().get(types.getJSONObject(1).getString("url") + "&responseType=json", null)).getString("url");
        Field tag = WebviewActivity.class.getDeclaredField("WEBVIEW_EPAY_UPPAY_CREATE_ORDER_RESPONSE_URL_TAG_STRING");
        tag.setAccessible(true);
        // The URL is built from the private tag constant plus the part of upUrl after
        // "upmpresult", which is 10 characters long.
        client(web).shouldOverrideUrlLoading(webView(web), "http://" + tag.get(null) + upUrl.substring(upUrl.indexOf("upmpresult") + 10));
        PayActivity.payResult = "success";
        unionPayAnswers(web, awaitForResult(web));
        // After UnionPay succeeds, the page loads the notify URL; the page that URL redirects to
        // ends the flow with 0.
        String notify = shadowOf(webView(web)).getLastLoadedUrl();
        client(web).onPageFinished(webView(web), navigate(notify));
        assertEquals(List.of(0, 0), results);

        WebviewActivity.registerPayDelegate(delegate);
        web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        // The close URL reports 1 here.
        client(web).shouldOverrideUrlLoading(webView(web), server.url() + "/pay/closewebview");
        assertTrue(web.isFinishing());
        assertEquals(List.of(0, 0, 1), results);
    }

    @Test
    public void parsersKeepValuesAsWrittenAndTreatUnreadyResultAsNull() {
        // Splits on "&" and on the first "=" of each pair, keeping values undecoded and quoted;
        // "flag" has no "=", so it is dropped, leaving 3 entries.
        Map<String, String> q = YXPayUtil.makeQueryMap("sn=QUJD==&sign=\"a=b\"&flag&t=%20");
        assertEquals("QUJD==", q.get("sn"));
        assertEquals("\"a=b\"", q.get("sign"));
        assertEquals("%20", q.get("t"));
        assertEquals(3, q.size());
        // Values are taken from inside the braces after each key.
        PayResult r = new PayResult("resultStatus={6001};memo={cancelled};result={a=\"1\"&sign=\"s\"}");
        assertEquals("6001", r.getResultStatus());
        assertEquals("a=\"1\"&sign=\"s\"", r.getResult());
        // Code 250 and text that is not JSON both give null; code 200 with no detail gives a
        // result whose detail is null.
        assertNull(YXPayResult.fromJson("{\"code\":250}"));
        assertNull(YXPayResult.fromJson("not json"));
        assertNull(YXPayResult.fromJson("{\"code\":200}").getTransactionDetail());
    }

    // ---------------------------------------------------------------- helpers

    private PayGateActivity openGate(String gateUrl) throws Exception {
        new YXPayApi(game, delegate).pay(new YXTrade("t1", gateUrl));
        PayGateActivity gate = Robolectric.buildActivity(PayGateActivity.class, next(PayGateActivity.class)).setup().get();
        // The gate either finishes (bad data) or shows its pay type list once its data has loaded.
        until(() -> gate.isFinishing() || ((ListView) view(gate, "yx_pay_gate_listview")).getAdapter() != null);
        return gate;
    }

    private static String serial(PayGateActivity gate) {
        ListView types = view(gate, "yx_pay_gate_listview");
        String url = ((YXPayType) types.getAdapter().getItem(0)).getUrl();
        // The serial is what follows "trade_serialid=", which is 15 characters long.
        return url.substring(url.indexOf("trade_serialid=") + 15);
    }

    private static void pay(PayGateActivity gate, int position) {
        ListView types = view(gate, "yx_pay_gate_listview");
        // Clicks the list row at position with a freshly made row view, as a user tap would.
        types.performItemClick(types.getAdapter().getView(position, null, types), position, 0);
    }

    private Intent openEpayWebView() throws Exception {
        // Debug mode makes e-pay open the webview at once, so the gate is already finishing
        // without any wait.
        YXPayConstants.DEBUG_MODE = true;
        PayGateActivity gate = openGate(GATE);
        pay(gate, 2);
        assertTrue(gate.isFinishing());
        return next(WebViewPayActivity.class);
    }

    /**
     * Takes started-for-result intents from the activity until one targets PayActivity; any others
     * are discarded.
     */
    private static ShadowActivity.IntentForResult awaitForResult(Activity activity) throws Exception {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        until(() -> {
            ShadowActivity.IntentForResult r;
            while (found[0] == null && (r = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                found[0] = r.intent.getComponent().getClassName().equals(PayActivity.class.getName()) ? r : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the UnionPay stand-in's screen on the request and hands its result back. */
    private static void unionPayAnswers(Activity caller, ShadowActivity.IntentForResult started) {
        assertEquals(PayActivity.class.getName(), started.intent.getComponent().getClassName());
        PayActivity up = Robolectric.buildActivity(PayActivity.class, started.intent).setup().get();
        // Hands the code and intent set by the built PayActivity back to the caller, as returning
        // from it would.
        shadowOf(caller).receiveResult(started.intent, shadowOf(up).getResultCode(), shadowOf(up).getResultIntent());
    }

    /** What a page at this URL navigates to: the server's redirect, or the URL itself. */
    private String navigate(String url) throws Exception {
        URI u = URI.create(url);
        // Sends the URL's path and query to the local server with redirects turned off, so that a
        // 3xx Location can be read.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + u.getRawPath() + "?" + u.getRawQuery()).openConnection();
        c.setInstanceFollowRedirects(false);
        // Any 3xx status, such as 302 (302 / 100 = 3), returns its Location; other statuses return
        // the URL unchanged.
        String location = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : url;
        c.disconnect();
        return location;
    }

    private static String deadServer() throws Exception {
        // The port is free while the socket is open and nothing listens on it once the socket is
        // closed, so requests there fail.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    private static Intent next(Class<?> target) {
        Intent i;
        // Consumes the application's started intents until one targets the class; the ones skipped
        // are lost, and null means none matched.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                return i;
            }
        }
        return null;
    }

    private static void until(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of looper idle plus 20 ms of sleep. It does not assert, so callers
        // check the condition themselves.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the content view's first child to be a ViewGroup whose first child is the
        // WebView.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Object parent, String id) {
        Context c = parent instanceof Activity ? (Activity) parent : ((View) parent).getContext();
        // Looks up the id by resource name in the package of the parent's context.
        int res = c.getResources().getIdentifier(id, "id", c.getPackageName());
        return (T) (parent instanceof Activity ? ((Activity) parent).findViewById(res) : ((View) parent).findViewById(res));
    }

    private static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /**
     * Writes a static field by reflection, even a private one.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
