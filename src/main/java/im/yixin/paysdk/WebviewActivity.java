/*
 * Hosts a payment gate page in a full-screen WebView and watches the URLs it navigates to, handing
 * off to native payment clients and reporting one result code to the static YXPayDelegate.
 * onCreate loads the gate URL taken from the intent. shouldOverrideUrlLoading catches three URL
 * patterns: a UnionPay order response starts UPPayAssistEx, whose result returns through
 * onActivityResult; an Alipay response goes to alipayAndCheckSign, which pays on an AsyncTask,
 * checks the signature with a server and posts the outcome to mHandler; a close marker cancels.
 * onPageFinished ends the flow when the loaded page carries the close flag.
 */
package im.yixin.paysdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup.LayoutParams;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alipay.sdk.app.PayTask;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import im.yixin.paysdk.paygate.PayGateActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WebviewActivity extends Activity {

    /**
     * onPageFinished ends the flow when the loaded URL's query maps this key to
     * WEBVIEW_CLOSE_FLAG.
     */
    private static String WEBVIEW_FLAG_KEY = "yxpaysdk_webview_flag";
    private static String WEBVIEW_CLOSE_FLAG = "notify_thirdpart_frontend";
    private static String WEBVIEW_BACK_CLOSE_URL = "closewebview";
    /**
     * These markers are matched against the lowercased URL in shouldOverrideUrlLoading, so they
     * must stay lowercase to ever match.
     */
    private static String WEBVIEW_EPAY_UPPAY_CREATE_ORDER_RESPONSE_URL_TAG_STRING = "epay.163.com/app/?operation=upmpresult";
    private static String WEBVIEW_ALIPAY_SDK_CREATE_ORDER_RESPONSE_URL_TAG_STRING = "alipay_sdk_result";

    private WebView webView;
    /**
     * Pending UnionPay response URL. onActivityResult ignores results while it is empty, reads
     * orderId, sign and storename from its query, then clears it after notifying.
     */
    private String epayUppayCreateOrderResponseUrl;
    /**
     * Taken from the launching intent and appended to the server signature-check request in
     * AlipayAsyncTask.
     */
    private String accessToken;
    /**
     * Static, so it is shared by every instance. The handler and onPageFinished null it after
     * reporting, so later messages on those paths report nothing.
     */
    private static YXPayDelegate payDelegate;

    public static void registerPayDelegate(YXPayDelegate payDelegate) {

        WebviewActivity.payDelegate = payDelegate;
    }

    /**
     * createWebView must run before loadUrl because it sets the content view and installs the
     * WebViewClient that intercepts the gate's redirects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        webView = createWebView();
        String url = getIntent().getStringExtra(YXPayApi.GATE_URL_KEY);
        accessToken = getIntent().getStringExtra(YXPayApi.GATE_ACCESS_TOKEN_KEY);
        webView.loadUrl(url);
    }

    /**
     * The default super implementation finishes the activity. Back always reports USER_CANCEL,
     * whatever the page history is.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        payDelegate.onTradeComplete(YXPayResultCode.USER_CANCEL);
    }

    private void closeWebView() {

        finish();
        payDelegate.onTradeComplete(YXPayResultCode.USER_CANCEL);
    }

    /**
     * Puts a LinearLayout in as the content view and fills it with the WebView. The cast at the
     * params line holds because LinearLayout.addView gives its child LinearLayout.LayoutParams.
     */
    private WebView createWebView() {

        final LinearLayout webLayout = new LinearLayout(this);
        setContentView(webLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        WebView webView = new WebView(this);
        webLayout.addView(webView);

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
        linearParams.leftMargin = 0;
        linearParams.topMargin = 0;
        linearParams.width = LayoutParams.MATCH_PARENT;
        linearParams.height = LayoutParams.MATCH_PARENT;
        webView.setLayoutParams(linearParams);

        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setJavaScriptEnabled(true);
        // Drops the searchBoxJavaBridge_ interface, but only on API levels 11 to 16.
        removeSearchBoxImpl(webView);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {

                // Returning true means the app handled the URL and WebView does not load it. Any
                // URL matching none of the markers returns false and loads normally.
                boolean urlValidated = false;

                if (urlString.toLowerCase().contains(WEBVIEW_EPAY_UPPAY_CREATE_ORDER_RESPONSE_URL_TAG_STRING)) {

                    urlValidated = true;
                    YXPayLogger.i(WebviewActivity.class, "epay upPay response url: " + urlString);
                    epayUppayCreateOrderResponseUrl = urlString;

                    // The "sn" query value is Base64-decoded into the order info for
                    // startPayByJAR, and the payment result comes back in onActivityResult.
                    Map<String, String> queryMap = getQueryMap(urlString);
                    String responseSn = queryMap.get("sn");
                    byte[] orderInfoBytes = Base64.decode(responseSn);
                    String orderInfo = new String(orderInfoBytes);
                    UPPayAssistEx.startPayByJAR(WebviewActivity.this, PayActivity.class, null, null, orderInfo, "00");
                } else if (urlString.toLowerCase().contains(WEBVIEW_ALIPAY_SDK_CREATE_ORDER_RESPONSE_URL_TAG_STRING)) {

                    urlValidated = true;
                    YXPayLogger.i(WebviewActivity.class, "response alipay url: " + urlString);

                    String info = "";
                    try {
                        // Keeps everything after the first "=". For example,
                        // "x?alipay_sdk_result=a=1&b=2" gives "a=1&b=2".
                        info = urlString.trim().substring(urlString.indexOf("=") + 1);
                    } catch (Exception e) {
                        YXPayLogger.i(WebviewActivity.class, "alipay index=" + urlString.indexOf("="));
                    }
                    alipayAndCheckSign(info);
                } else if (urlString.toLowerCase().contains(WEBVIEW_BACK_CLOSE_URL)) {

                    urlValidated = true;
                    closeWebView();
                }

                return urlValidated;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // getQueryMap gives null for an unparsable URL and an empty map when there is no
                // query. Both skip the close check.
                Map<String, String> queryMap = getQueryMap(url);
                if (queryMap != null && !queryMap.isEmpty()) {

                    String webview_flag = queryMap.get(WEBVIEW_FLAG_KEY);
                    if (webview_flag != null && webview_flag.equals(WEBVIEW_CLOSE_FLAG)) {

                        finish();
                        // The page's "result" parameter is parsed as the integer code handed to
                        // the delegate.
                        int resultCode = Integer.parseInt(queryMap.get("result"));
                        payDelegate.onTradeComplete(resultCode);
                        payDelegate = null;
                    }
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {

                // The dialog's only button cancels the load. The handler is never told to proceed,
                // so a page with a certificate error does not load.
                new AlertDialog.Builder(WebviewActivity.this)
                        .setTitle("安全警告")
                        .setMessage("该网站的安全证书有问题。")
                        .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                handler.cancel();
                            }
                        }).show();
            }
        });
        webView.requestFocus();

        return webView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // With no data or no pending UnionPay response, nothing is reported and the activity stays
        // open.
        if (data == null || TextUtils.isEmpty(epayUppayCreateOrderResponseUrl)) {
            return;
        }

        // "success" is sent to the gate as result=0 and any other non-empty, non-"cancel" value as
        // result=1. An empty value or "cancel" finishes with USER_CANCEL.
        String resultStr = data.getExtras().getString("pay_result");
        YXPayLogger.i(WebviewActivity.class, "webview epay uppay resultStr=" + resultStr + " | " + epayUppayCreateOrderResponseUrl);
        if (!TextUtils.isEmpty(resultStr) && !"cancel".equalsIgnoreCase(resultStr)) {

            Map<String, String> queryMap = getQueryMap(epayUppayCreateOrderResponseUrl);

            StringBuilder notifyEpayUrl = new StringBuilder("http://payments.163.com/servlet/UnionpayMobilePay?from=app");
            notifyEpayUrl.append("&orderId=").append(queryMap.get("orderId"));
            notifyEpayUrl.append("&sign=").append(queryMap.get("sign"));
            notifyEpayUrl.append("&storename=").append(queryMap.get("storename"));
            notifyEpayUrl.append("&result=").append("success".equalsIgnoreCase(resultStr) ? 0 : 1);

            webView.loadUrl(notifyEpayUrl.toString());
            YXPayLogger.i(WebviewActivity.class, "webview notify epay uppay url: " + notifyEpayUrl.toString());
            epayUppayCreateOrderResponseUrl = null;
        } else {

            finish();
            payDelegate.onTradeComplete(YXPayResultCode.USER_CANCEL);
        }
    }

    /**
     * Returns null on MalformedURLException, an empty map when the URL has no query, and otherwise
     * YXPayUtil.makeQueryMap of the raw query.
     */
    private Map<String, String> getQueryMap(String urlString) {

        Map<String, String> queryMap = null;

        try {
            URL url = new URL(urlString);
            String query = url.getQuery();
            queryMap = query == null ? new HashMap<String, String>() : YXPayUtil.makeQueryMap(query);
        } catch (MalformedURLException e) {
            YXPayLogger.e(WebviewActivity.class, "webview url parse error. url: " + urlString);
        }

        return queryMap;
    }

    @SuppressLint("NewApi")
    private boolean removeSearchBoxImpl(WebView webView) {

        boolean success = false;

        // JELLY_BEAN_MR1 is API 17, so the removal runs on API 11 through 16. The return value is
        // true only when it ran.
        if (hasHoneycomb() && !hasJellyBeanMR1()) {

            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            success = true;
        }

        return success;
    }

    private boolean hasHoneycomb() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private boolean hasJellyBeanMR1() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Builds the order string for PayTask. For example,
     * "a=1&sign=s&sign_type=RSA&trade_serialid=t" becomes a="1"&sign="s"&sign_type="RSA", and "t"
     * goes to the task separately as the check id. Empty info fails at once without starting a
     * payment.
     */
    private void alipayAndCheckSign(String info) {

        String trade_serialid = "";
        String sign = "";
        String orderInfo = "";
        YXPayLogger.i(WebviewActivity.class, "info = " + info);
        if (!TextUtils.isEmpty(info)) {
            Map<String, String> queryMap = YXPayUtil.makeQueryMap(info);
            if (queryMap != null && !queryMap.isEmpty()) {
                trade_serialid = queryMap.get("trade_serialid");
                orderInfo = rebuildString(info, false);
                //添加sign
                sign = queryMap.get("sign");
                orderInfo += "sign=\"" + sign + "\"&";
                //添加sign_type
                String signType = queryMap.get("sign_type");
                orderInfo += "sign_type=\"" + signType + "\"";
            }
            YXPayLogger.i(WebviewActivity.class, "orderInfo=" + orderInfo);
            new AlipayAsyncTask().execute(orderInfo, trade_serialid);
        } else {
            sendMessageAfterCheckSign(CHECK_SIGN_FAIL);
        }
    }

    /**
     * Internal codes carried in Message.arg1. mHandler maps them to YXPayResultCode, and
     * USER_CANCEL matches the "6001" status.
     */
    private final int CHECK_SIGN_SUCCESS = 100;
    private final int CHECK_SIGN_FAIL = 101;
    private final int USER_CANCEL = 6001;
    private static final int ALIPAY_RESULT = 1;

    /**
     * doInBackground runs PayTask.pay on a worker thread and returns the raw result paired with
     * the check id. onPostExecute parses the result, verifies it and posts the outcome.
     */
    private class AlipayAsyncTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... params) {

            String orderInfo = params[0];
            String checkId = params[1];

            PayTask payTask = new PayTask(WebviewActivity.this);
            // 调用支付 client
            String result = payTask.pay(orderInfo);

            return new String[]{result, checkId};
        }

        @Override
        protected void onPostExecute(String[] result) {

            YXPayLogger.i(PayGateActivity.class, "alipay result= " + result[0]);
            PayResult payResult = new PayResult(result[0]);
            String checkId = result[1];
            String resultInfo = payResult.getResult();
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为“9000”则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                //获得去除sign, sign_type后的签名字符串及签名值
                String signStr = rebuildString(resultInfo, true);

                Map<String, String> map = YXPayUtil.makeQueryMap(resultInfo);
                // A missing sign becomes "". A quoted one such as "abc" loses its first and last
                // characters below, giving abc.
                String sign = map.get("sign") == null ? "" : map.get("sign").trim();
                if (!TextUtils.isEmpty(sign)) {
                    // 去除sign两边的引号
                    sign = sign.substring(1, sign.length() - 1);
                    try {
                        sign = URLEncoder.encode(sign, "UTF-8");
                        signStr = URLEncoder.encode(signStr, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        YXPayLogger.i(WebviewActivity.class, "sign encode error!!");
                    }
                }
                String url = "";
                //如果以上条件满足则到服务器校验
                if (!TextUtils.isEmpty(sign) && !TextUtils.isEmpty(signStr) && !TextUtils.isEmpty(checkId)) {
                    url = "https://game.paygate.example/pay/epay/validate/signature?source=" + signStr + "&sign=" + sign + "&tradeSerialId=" + checkId + "&access_token=" + accessToken;
                    // 日志中不输出 access_token
                    YXPayLogger.i(WebviewActivity.class, "url = " + url.substring(0, url.indexOf("&access_token=")));

                    String returnStr = "";
                    try {
                        returnStr = YXPayUtil.get(url, null).trim();
                        YXPayLogger.i(WebviewActivity.class, "check sign result =" + returnStr);
                        //若服务器校验正确
                        if (returnStr.equals("100")) {
                            sendMessageAfterCheckSign(CHECK_SIGN_SUCCESS);
                        } else {
                            sendMessageAfterCheckSign(CHECK_SIGN_FAIL);
                        }
                    } catch (Exception e) {
                        //扑获异常
                        sendMessageAfterCheckSign(CHECK_SIGN_FAIL);
                    }
                } else {
                    sendMessageAfterCheckSign(CHECK_SIGN_FAIL);
                }
            } else if (resultStatus.equals("6001")) {
                //此种情况说明用户取消支付了
                sendMessageAfterCheckSign(USER_CANCEL);
            } else {
                sendMessageAfterCheckSign(CHECK_SIGN_FAIL);
            }
        }
    }

    /**
     * Every Alipay outcome goes through mHandler, which finishes the activity and maps the code
     * before calling the delegate.
     */
    private void sendMessageAfterCheckSign(int resultCode) {

        Message msg = new Message();
        msg.what = ALIPAY_RESULT;
        msg.arg1 = resultCode;
        mHandler.sendMessage(msg);
    }

    /**
     * 重组字段
     *
     * @param input     原始返回字符串
     * @param isContain 是否包含阿里给的签名带的引号
     * @return 去除sign, sign_type, trade_serialid后重拼的字符串
     */
    private String rebuildString(String input, boolean isContain) {

        // 重拼字段
        String rebuild = "";
        // Splits on "&" and skips fields with no "=" or with "=" first, and those keyed sign,
        // sign_type or trade_serialid. With isContain false each value is wrapped in quotes and
        // the trailing "&" is kept, so the caller can append sign and sign_type. For example,
        // "a=1&sign=s" gives a="1"&.
        String[] fields = input.split("&");
        for (String str : fields) {
            int pos = str.indexOf('=');
            if (pos > 0) {
                if (!str.substring(0, pos).equals("sign_type")
                        && !str.substring(0, pos).equals("sign")
                        && !str.substring(0, pos).equals("trade_serialid")) {
                    if (isContain) {
                        rebuild += str.substring(0, pos) + "=" + str.substring(pos + 1) + "&";
                    } else {
                        rebuild += str.substring(0, pos) + "=\"" + str.substring(pos + 1) + "\"&";
                    }
                }
            }
        }
        // 去除最后的&符号
        if (isContain) {
            rebuild = rebuild.substring(0, rebuild.length() - 1);
        }
        return rebuild;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. On
     * ALIPAY_RESULT it finishes, then maps CHECK_SIGN_SUCCESS to SUCCESS, USER_CANCEL to
     * USER_CANCEL and anything else to NORMAL_ERROR, and clears the delegate.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case ALIPAY_RESULT:

                    finish();
                    if (payDelegate != null) {
                        if (msg.arg1 == CHECK_SIGN_SUCCESS) {
                            payDelegate.onTradeComplete(YXPayResultCode.SUCCESS);
                        } else if (msg.arg1 == USER_CANCEL) {
                            payDelegate.onTradeComplete(YXPayResultCode.USER_CANCEL);
                        } else {
                            payDelegate.onTradeComplete(YXPayResultCode.NORMAL_ERROR);
                        }
                        payDelegate = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
