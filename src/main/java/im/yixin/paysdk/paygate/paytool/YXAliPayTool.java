/*
 * Alipay tool that signs and runs an order, then has the server verify the result's signature.
 * callPaySdk takes trade_serialid and alipay_param from the server JSON. alipayPay rebuilds the
 * order string and runs the Alipay PayTask on an AsyncTask, passing the serial id along.
 * onPostExecute reads the result status, and on success builds a validation URL for checkSign.
 * checkSign sends a GET request through YXPayTaskManager and turns the reply into a Handler result
 * code. Every branch ends in exactly one sendMessagePayResult call.
 */
package im.yixin.paysdk.paygate.paytool;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.inner.req.parser.YXStringParser;
import im.yixin.paysdk.PayResult;
import im.yixin.paysdk.YXPayDelegate;
import im.yixin.paysdk.YXPayLogger;
import im.yixin.paysdk.YXPayResultCode;
import im.yixin.paysdk.YXPayUtil;
import im.yixin.paysdk.paygate.YXPayTaskManager;
import im.yixin.paysdk.paygate.meta.YXPayGoods;
import im.yixin.paysdk.paygate.req.YXPayGetRequestTask;
import im.yixin.paysdk.paygate.req.YXPayRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YXAliPayTool extends YXAbsPayTool {
	/**
	 * Result codes reported to the Handler; USER_CANCEL is the same as Alipay's cancel status.
	 */
	public static final int CHECK_SIGN_SUCCESS = 100;
	public static final int CHECK_SIGN_FAIL = 101;
	public static final int USER_CANCEL = 6001;

	public YXAliPayTool(Handler handler, String accessToken, YXPayGoods yxPayGoods,
			YXPayRequest payRequest, YXPayDelegate payDelegate) {
		super(handler, accessToken, yxPayGoods, payRequest, payDelegate);
	}

	@Override
	public void callPaySdk(Activity activity, JSONObject jObj) throws JSONException {
		// getString throws JSONException when a key is missing, and startPay turns that into a
		// failure.
		String trade_serialid = jObj.getString("trade_serialid");
		String info = jObj.getString("alipay_param");
		alipayPay(activity, info, trade_serialid);
	}

	private void alipayPay(Activity activity, String info, String trade_serialid) {
		String orderInfo = "";
		// An empty alipay_param ends the flow with CHECK_SIGN_FAIL, and Alipay is never called.
		if (!TextUtils.isEmpty(info)) {
			Map<String, String> queryMap = YXPayUtil.makeQueryMap(info);
			// If the parsed map is empty, orderInfo stays "" and that empty string is still passed
			// to PayTask.
			if (queryMap != null && !queryMap.isEmpty()) {
				orderInfo = rebuildString(info, false);
				// For info "a=1&sign=S&sign_type=T" the order becomes
				// a="1"&sign="S"&sign_type="T", with the signature parameters moved to the end.
				orderInfo = orderInfo + "sign=\"" + queryMap.get("sign") + "\"&";
				orderInfo = orderInfo + "sign_type=\"" + queryMap.get("sign_type") + "\"";

			}
			YXPayLogger.i(YXAliPayTool.class, "alipay orderInfo=" + orderInfo);
			new AlipayAsyncTask(activity).execute(orderInfo, trade_serialid);
		} else {
			sendMessagePayResult(CHECK_SIGN_FAIL, null);
		}
	}

	// Rebuilds the query string without the sign, sign_type and trade_serialid
	// parameters; values are quoted unless hasQuotation is set, in which case the
	// trailing '&' is removed.
	private String rebuildString(String info, boolean hasQuotation) {
		String orderInfo = "";
		String[] params = info.split("&");
		for (String param : params) {
			int pos = param.indexOf('=');
			// A parameter with no '=' or with '=' at index 0 is dropped from the output.
			if (pos > 0) {
				if (param.substring(0, pos).equals("sign_type")) {
					continue;
				} else if (param.substring(0, pos).equals("sign")) {
					continue;
				} else if (param.substring(0, pos).equals("trade_serialid")) {
					continue;
				}
				if (hasQuotation) {
					orderInfo = orderInfo + param.substring(0, pos) + "="
							+ param.substring(pos + 1) + "&";
				} else {
					orderInfo = orderInfo + param.substring(0, pos) + "=\""
							+ param.substring(pos + 1) + "\"&";
				}
			}
		}
		if (hasQuotation) {
			// In quoted mode each value ends with "&", and this strips the last one, so
			// "a=1&sign=S&b=2" becomes "a=1&b=2".
			orderInfo = orderInfo.substring(0, orderInfo.length() - 1);
		}
		return orderInfo;
	}

	/**
	 * Runs the Alipay pay call off the UI thread, then handles the result on the UI thread in
	 * onPostExecute.
	 */
	private class AlipayAsyncTask extends AsyncTask<String, Void, String[]> {
		private Activity mActivity;

		public AlipayAsyncTask(Activity activity) {
			mActivity = activity;
		}

		@Override
		protected String[] doInBackground(String... params) {
			String orderInfo = params[0];
			String checkId = params[1];
			PayTask payTask = new PayTask(mActivity);
			String result = payTask.pay(orderInfo);
			// Returns the trade serial id with the raw result, because onPostExecute needs it for
			// the validation URL.
			return new String[] {
					result, checkId
			};
		}

		@Override
		protected void onPostExecute(String[] result) {
			YXPayLogger.i(YXAliPayTool.class, "alipay result= " + result[0]);
			PayResult payResult = new PayResult(result[0]);
			String checkId = result[1];

			String resultInfo = payResult.getResult();
			String resultStatus = payResult.getResultStatus();

			// Only status "9000" goes on to server-side signature validation.
			if (TextUtils.equals(resultStatus, "9000")) {
				// The result string with the sign, sign_type and trade_serialid parameters removed
				// is the source the server checks the sign against.
				String checkSource = rebuildString(resultInfo, true);
				Map<String, String> queryMap = YXPayUtil.makeQueryMap(resultInfo);
				String sign = queryMap.get("sign") == null ? "" : queryMap.get("sign").trim();
				if (!TextUtils.isEmpty(sign)) {
					// Strips the surrounding quotes, so a sign of "\"abc\"" becomes abc.
					sign = sign.substring(1, sign.length() - 1);
					try {
						// Both values are URL-encoded because they are placed into query
						// parameters. If encoding fails, they are used as they are.
						sign = URLEncoder.encode(sign, "UTF-8");
						checkSource = URLEncoder.encode(checkSource, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						YXPayLogger.i(YXAliPayTool.class, "alipay sign encode error!!");
					}
				}

				// The check is sent only when the sign, the source and the serial id are all
				// non-empty; otherwise the result is CHECK_SIGN_FAIL.
				if (!TextUtils.isEmpty(sign) && !TextUtils.isEmpty(checkSource)
						&& !TextUtils.isEmpty(checkId)) {
					String url = "https://pay.example/pay/epay/alipay/validate/signature?source=" + checkSource
							+ "&sign=" + sign + "&tradeSerialId=" + checkId + "&access_token="
							+ mAccessToken;
					checkSign(url);
				} else {
					sendMessagePayResult(CHECK_SIGN_FAIL, null);
				}
			} else if (resultStatus.equals("6001")) {
				sendMessagePayResult(USER_CANCEL, null);
			} else {
				sendMessagePayResult(CHECK_SIGN_FAIL, null);
			}
		}
	}

	private void checkSign(String url) {
		YXPayLogger.i(YXAliPayTool.class, "check sign url = "
				+ url.replaceAll("access_token=[^&]*", "access_token=***"));
		YXPayGetRequestTask.Builder<String> builder = new YXPayGetRequestTask.Builder<String>();
		builder.url(url).parser(new YXStringParser());
		YXGameCallbackListener<String> callback = new YXGameCallbackListener<String>() {

			@Override
			public void callback(int status, String result) {
				YXPayLogger.i(YXAliPayTool.class, "check sign result =" + result);
				if (!TextUtils.isEmpty(result)) {
					// A reply of "100" means success; any other non-empty reply means failure, and
					// an empty reply means NORMAL_ERROR.
					if (result.equals("100")) {
						sendMessagePayResult(CHECK_SIGN_SUCCESS, null);
					} else {
						sendMessagePayResult(CHECK_SIGN_FAIL, null);
					}
				} else {
					sendMessagePayResult(YXPayResultCode.NORMAL_ERROR, null);
				}
			}
		};
		builder.callback(callback);
		YXPayTaskManager.schedule(builder);
	}
}
