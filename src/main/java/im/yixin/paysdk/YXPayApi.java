/*
 * Starts a payment. pay checks the trade, registers the delegate with PayGateActivity, then
 * launches that activity with the gate URL plus fixed query parameters and the current login
 * access token. An invalid trade is only logged and the delegate is never called.
 */
package im.yixin.paysdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import im.yixin.gamesdk.authorization.YXLoginManager;
import im.yixin.paysdk.paygate.PayGateActivity;

public class YXPayApi {

    public static final String GATE_URL_KEY = "yxtradeGateUrl";
    public static final String GATE_TTRADESERIALID = "yxTradeSerialid";
    public static final String GATE_ACCESS_TOKEN_KEY = "yxtrade_access_token";

    private YXPayDelegate payDelegate;
    private Context applicationContext;

    public YXPayApi(Context context, YXPayDelegate payDelegate) {

        // Keeps the application context rather than the caller's context. Starting an activity
        // from it needs the FLAG_ACTIVITY_NEW_TASK flag added below.
        this.applicationContext = context.getApplicationContext();
        this.payDelegate = payDelegate;
    }

    public void pay(YXTrade trade) {

        if (isValidTrade(trade)) {

            String gateUrl = trade.getGateUrl();

            PayGateActivity.registerPayDelegate(payDelegate);
            Intent intent = new Intent(applicationContext, PayGateActivity.class);
            // The gate URL is assumed to already have a query, since parameters are joined with
            // "&". For example, "...&use_alipay_sdk=true&pay_sdk_version=4&responseType=json".
            intent.putExtra(YXPayApi.GATE_URL_KEY, gateUrl + "&use_alipay_sdk=true&pay_sdk_version=" + YXPayConstants.YX_PAY_SDK_VERSION + "&responseType=json");
            intent.putExtra(GATE_ACCESS_TOKEN_KEY, YXLoginManager.get().getAccessToken());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);

            YXPayLogger.d(YXPayApi.class, "pay open webview");
        } else {
            YXPayLogger.e(YXPayApi.class, "invalid trade object");
        }
    }

    /**
     * Invalid when the trade is null or its id or gate URL is empty.
     */
    private boolean isValidTrade(YXTrade trade) {

        return trade != null &&
                !TextUtils.isEmpty(trade.getId()) &&
                !TextUtils.isEmpty(trade.getGateUrl());
    }
}
