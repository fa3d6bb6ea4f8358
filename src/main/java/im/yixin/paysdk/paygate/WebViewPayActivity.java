/*
 * Runs a payment in a WebView built in code. It loads the gate URL from the intent and keeps the
 * trade serial id for success reporting. A WebViewClient watches navigation: a URL containing
 * "closewebview" cancels the trade. A finished page whose query has
 * yxpaysdk_webview_flag=notify_thirdpart_frontend ends the trade with the code from its "result"
 * parameter, where 0 means success. The static delegate must be registered before launch, because
 * the back key and these handlers call it without a null check.
 */
package im.yixin.paysdk.paygate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import im.yixin.paysdk.YXPayDelegate;
import im.yixin.paysdk.YXPayLogger;
import im.yixin.paysdk.YXPayResultCode;
import im.yixin.paysdk.YXPayUtil;
import im.yixin.sdk.util.SDKLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 以web_view的形式进行支付的时候的主界面, 创建了一个网页, 并在其中添加了一些方法捕捉跳转
 * 
 */
public class WebViewPayActivity extends Activity {

	private static final String WEBVIEW_FLAG_KEY = "yxpaysdk_webview_flag";
	/**
	 * The value of WEBVIEW_FLAG_KEY that marks a page as the final result page.
	 */
	private static final String WEBVIEW_CLOSE_FLAG = "notify_thirdpart_frontend";
	/**
	 * Matched as a substring of the lower-cased URL, so "/CloseWebView" also matches.
	 */
	private static final String WEBVIEW_BACK_CLOSE_URL = "closewebview";

	private static YXPayDelegate sPayDelegate;

	// WEB_VIEW
	private WebView mWebView;

	// 交易流水号
	private String mTradeSerialid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// createWebView also sets the content view, so it runs before the URL is loaded.
		mWebView = createWebView();

		// 加载url
		String gateUrl = getIntent().getStringExtra("yxtradeGateUrl");
		// Used only when the result page reports success.
		mTradeSerialid = getIntent().getStringExtra("yxTradeSerialid");
		mWebView.loadUrl(gateUrl);
	}

	public static void registerPayDelegate(YXPayDelegate delegate) {
		sPayDelegate = delegate;
	}

	/**
	 * 如果点击了系统返回键, 请求取消交易
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		sPayDelegate.onTradeComplete(YXPayResultCode.USER_CANCEL);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private WebView createWebView() {
		LinearLayout webLayout = new LinearLayout(this);
		webLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		setContentView(webLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		WebView web = new WebView(this);
		webLayout.addView(web);
		// The cast holds because addView into a LinearLayout gives the child
		// LinearLayout.LayoutParams.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) web.getLayoutParams();
		params.leftMargin = 0;
		// Margins here are raw pixels, so the 50 is not scaled by screen density.
		params.topMargin = 50;

		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.MATCH_PARENT;
		web.setLayoutParams(params);

		// scroll
		web.setScrollbarFadingEnabled(true);
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// 开启JavaScript
		web.getSettings().setJavaScriptEnabled(true);

		// 关闭Mixed Content，https页面不加载http内容
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		// 移除searchBoxJavaBridge_接口
		removeSearchBoxImpl(web);

		web.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean handled = false;
				// For a close URL the trade is cancelled and true is returned, so the WebView does
				// not load that URL.
				if (url.toLowerCase().contains(WEBVIEW_BACK_CLOSE_URL)) {
					finish();
					sPayDelegate.onTradeComplete(YXPayResultCode.USER_CANCEL);
					handled = true;
				} else {
					handled = super.shouldOverrideUrlLoading(view, url);
				}

				return handled;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Pages that finish loading after the activity began closing are ignored, so a
				// result is not acted on twice.
				if (!WebViewPayActivity.this.isFinishing()) {
					Map<String, String> params = getQueryMap(url);
					// getQueryMap gives null for a malformed URL and an empty map when there is no
					// query; both skip the result check.
					if (params != null && !params.isEmpty()) {
						String flag = params.get(WEBVIEW_FLAG_KEY);
						if (flag != null && flag.equals(WEBVIEW_CLOSE_FLAG)) {
							// 关闭页面时
							int resultCode = Integer.parseInt(params.get("result"));
							if (resultCode == 0) {
								// 支付成功后通知
								SDKLogger.d(WebViewPayActivity.class, "pay success");
								YXPayUtil.onPaySuccess(WebViewPayActivity.this, sPayDelegate, mTradeSerialid);
								finish();
							} else {
								finish();
								sPayDelegate.onTradeComplete(resultCode);
								// Cleared only on this failure path; the success path leaves the
								// delegate set.
								sPayDelegate = null;
							}
						}

					}
				}
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// The dialog's only button calls handler.cancel(), so the page with the
				// certificate error does not load.
				new AlertDialog.Builder(WebViewPayActivity.this).setTitle("安全警告").setMessage("该网站的安全证书有问题。")
						.setNegativeButton("返回", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								handler.cancel();
							}
						}).show();

			}
		});
		web.requestFocus();
		return web;
	}

	private Map<String, String> getQueryMap(String url) {
		Map<String, String> params = null;
		URL targetUrl = null;
		try {
			targetUrl = new URL(url);
			String query = targetUrl.getQuery();
			// A URL without a query gives an empty map, so null comes back only when parsing
			// fails.
			if (query == null) {
				params = new HashMap<String, String>();
			} else {
				params = YXPayUtil.makeQueryMap(query);
			}
		} catch (MalformedURLException e) {
			YXPayLogger.e(WebViewPayActivity.class, "webview url parse error. url: " + url);
		}
		return params;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean removeSearchBoxImpl(WebView webView) {
		boolean removed = false;
		// The removal happens only from API 11 up to, but not including, API 17.
		if (hasHoneycomb() && !hasJellyBeanMR1()) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
			removed = true;
		}
		return removed;
	}

	private boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	private boolean hasJellyBeanMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
}
