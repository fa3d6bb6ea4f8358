/*
 * Base class for the payment tools: it holds the request context and reports every outcome to the
 * shared Handler as a PAY_RESULT message whose arg1 carries the result code. startPay picks one of
 * two paths. A web-view tool opens the pay URL in WebViewPayActivity. Any other tool sends the pay
 * request through mPayRequest, and the callback passes the server's JSON to the subclass's
 * callPaySdk. Subclasses override callPaySdk, isWebViewPay and onActivityResult, and use
 * sendMessagePayResult to report back.
 */
package im.yixin.paysdk.paygate.paytool;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.paysdk.YXPayDelegate;
import im.yixin.paysdk.YXPayLogger;
import im.yixin.paysdk.YXPayResultCode;
import im.yixin.paysdk.paygate.WebViewPayActivity;
import im.yixin.paysdk.paygate.meta.YXPayGoods;
import im.yixin.paysdk.paygate.meta.YXPayType;
import im.yixin.paysdk.paygate.req.YXPayRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class YXAbsPayTool {
	/**
	 * Used as Message.what for every result, so the Handler can tell pay results from its other
	 * messages.
	 */
	public static final int PAY_RESULT = 1000;

	protected String mAccessToken;
	protected YXPayGoods mGoods;
	protected YXPayRequest mPayRequest;
	private YXPayDelegate mPayDelegate;
	private Handler mHandler;

	public YXAbsPayTool(Handler handler, String accessToken, YXPayGoods yxPayGoods,
			YXPayRequest payRequest, YXPayDelegate payDelegate) {
		this.mHandler = handler;
		this.mAccessToken = accessToken;
		this.mGoods = yxPayGoods;
		this.mPayRequest = payRequest;
		this.mPayDelegate = payDelegate;
	}

	/**
	 * Builds a new Message and posts it to the Handler given at construction, so the result is
	 * handled on that Handler's thread.
	 */
	protected void sendMessagePayResult(int result, Object data) {
		Message msg = new Message();
		msg.what = PAY_RESULT;
		msg.arg1 = result;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}

	/**
	 * Hook for tools that launch an external activity; the base tool ignores activity results.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode,
	        final Intent data) {
	}

	/**
	 * Decides the path in startPay: true opens the web view, false sends the server request and
	 * calls callPaySdk.
	 */
	public boolean isWebViewPay() {
		return false;
	}

	/**
	 * Called with the server's pay JSON on the non-web-view path; the base version does nothing.
	 */
	public void callPaySdk(Activity activity, JSONObject jObj) throws JSONException {
	}

	public void startPay(final Activity activity, YXPayType payType) {
		if (isWebViewPay()) {
			startWebview(activity, payType.getUrl());
		} else {
			YXGameCallbackListener<JSONObject> listener = new YXGameCallbackListener<JSONObject>() {

				@Override
				public void callback(int status, JSONObject jObj) {
					// A null response, a null activity or a finishing activity all report
					// FAIL_TO_ACTIVITY instead of starting the SDK.
					if (jObj != null && activity != null && !activity.isFinishing()) {
						try {
							callPaySdk(activity, jObj);
						} catch (JSONException e) {
							startPayFailedActivity();
						}
					} else {
						startPayFailedActivity();
					}
				}
			};
			mPayRequest.pay(payType.getPayUrlWithJson(), listener);
		}
	}

	protected void startPayFailedActivity() {
		sendMessagePayResult(YXPayResultCode.FAIL_TO_ACTIVITY, null);
	}

	protected void startWebview(Activity activity, String url) {
		YXPayLogger.d(YXAbsPayTool.class, "start web view,url=" + url);
		Intent intent = new Intent(activity, WebViewPayActivity.class);
		// The delegate is registered statically because the Intent cannot carry it, so this must
		// happen before the activity starts.
		WebViewPayActivity.registerPayDelegate(mPayDelegate);
		intent.putExtra("yxtradeGateUrl", url);
		if (mGoods != null) {
			intent.putExtra("yxTradeSerialid", mGoods.getTradeSerialid());
		}
		// NEW_TASK is required because the activity is started from the application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.getApplicationContext().startActivity(intent);
		// Finishes the calling activity once the web view takes over the flow.
		activity.finish();
	}
}
