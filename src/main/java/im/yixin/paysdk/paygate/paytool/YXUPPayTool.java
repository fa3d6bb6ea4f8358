/*
 * UnionPay tool. callPaySdk saves the URL from the server JSON and decodes its Base64 "sn"
 * parameter into order info. It then starts the UnionPay PayActivity with that order info. The
 * matching onActivityResult reads "pay_result" and reports a cancel. Otherwise it builds a notify
 * URL from the saved URL's orderId, sign and storename and opens it with startWebview. callPaySdk
 * must run first, because onActivityResult returns early while mEpayUppayInfo is empty.
 */
package im.yixin.paysdk.paygate.paytool;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import im.yixin.paysdk.Base64;
import im.yixin.paysdk.YXPayDelegate;
import im.yixin.paysdk.YXPayLogger;
import im.yixin.paysdk.YXPayResultCode;
import im.yixin.paysdk.YXPayUtil;
import im.yixin.paysdk.paygate.meta.YXPayGoods;
import im.yixin.paysdk.paygate.req.YXPayRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YXUPPayTool extends YXAbsPayTool {
	public static final int START_WEBVIEW = 2000;
	/**
	 * Server URL saved by callPaySdk for onActivityResult. It is cleared after a notify so that
	 * later results are ignored.
	 */
	String mEpayUppayInfo;

	public YXUPPayTool(Handler handler, String accessToken, YXPayGoods yxPayGoods, YXPayRequest payRequest, YXPayDelegate payDelegate) {
		super(handler, accessToken, yxPayGoods, payRequest, payDelegate);
	}

	@Override
	public void callPaySdk(Activity activity, JSONObject jObj) throws JSONException {
		String info = jObj.getString("url");
		mEpayUppayInfo = info;
		YXPayLogger.i(YXUPPayTool.class, "epay upPay response url: " + info);
		Map<String, String> queryMap = getQueryMap(info);
		String sn = queryMap.get("sn");
		// The "sn" parameter carries the Base64-encoded UnionPay order info
		byte[] snByteDecode = Base64.decode(sn);
		String orderInfo = new String(snByteDecode);
		UPPayAssistEx.startPayByJAR(activity, PayActivity.class, null, null, orderInfo, "00");
	}
	/**
	 * Returns an empty map for a URL with no query string, and null when the URL cannot be parsed.
	 */
	private Map<String, String> getQueryMap(String url) {
		Map<String, String> map = null;
		try {
			URL u = new URL(url);
			String query = u.getQuery();
			if (query == null) {
				map = new HashMap<String, String>();
			} else {
				map = YXPayUtil.makeQueryMap(query);
			}
		} catch (MalformedURLException e) {
			YXPayLogger.e(YXUPPayTool.class, "webview url parse error." + " url: " + url);
		}

		return map;
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, final Intent data) {
		// A result that arrives with no pending UnionPay order is ignored.
		if (TextUtils.isEmpty(mEpayUppayInfo)) {
			return;
		}
		String resultStr = data.getExtras().getString("pay_result");
		// A missing or empty result, or "cancel" in any letter case, is reported as USER_CANCEL.
		if (TextUtils.isEmpty(resultStr) || "cancel".equalsIgnoreCase(resultStr)) {
			sendMessagePayResult(YXPayResultCode.USER_CANCEL, null);
		} else {
			Map<String, String> queryMap = getQueryMap(mEpayUppayInfo);
			StringBuilder notifyEpayUrl = new StringBuilder("http://epay-notify.example/servlet/UnionpayMobilePay");
			notifyEpayUrl.append("?from=app");
			notifyEpayUrl.append("&orderId=").append(queryMap.get("orderId"));
			notifyEpayUrl.append("&sign=").append(queryMap.get("sign"));
			notifyEpayUrl.append("&storename=").append(queryMap.get("storename"));
			// Sends 0 for "success" in any letter case, and 1 for any other value, such as "fail".
			notifyEpayUrl.append("&result=").append("success".equalsIgnoreCase(resultStr) ? "0" : "1");
			
			startWebview(activity, notifyEpayUrl.toString());
			YXPayLogger.i(YXUPPayTool.class, "webview notify epay uppay url: " + notifyEpayUrl.toString());
			mEpayUppayInfo = null;
		}
	}
}
