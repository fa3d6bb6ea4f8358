package im.yixin.paysdk;

import android.content.Context;
import android.content.Intent;

import im.yixin.gamesdk.inner.support.activityproxy.YXIntents;
import im.yixin.paysdk.paygate.YXPaySuccessActivity;
import im.yixin.sdk.util.SDKHttpUtils;

import java.util.HashMap;
import java.util.Map;

public final class YXPayUtil {
    private YXPayUtil() {
    }

    /**
     * Splits "a=b&c=d" at each '&' and at the first '=' of each pair. Values stay as written: not
     * URL-decoded, and Alipay's quotes are kept. Pairs without '=' are skipped.
     */
    public static Map<String, String> makeQueryMap(String query) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int pos = pair.indexOf('=');
            if (pos > 0) {
                map.put(pair.substring(0, pos), pair.substring(pos + 1));
            }
        }
        return map;
    }

    /**
     * GET through SDKHttpUtils; returns the body.
     */
    public static String get(String url, Map<String, String> params) throws Exception {
        return SDKHttpUtils.getInstance().get(url, params, null);
    }

    /**
     * Opens the pay success screen for the trade; it reports to the delegate when it closes.
     */
    public static void onPaySuccess(Context context, YXPayDelegate delegate, String tradeSerialid) {
        YXPaySuccessActivity.registerPayDelegate(delegate);
        Intent intent = new YXIntents.IntentBuilder().component(YXPayComponent.NAME)
                .activityName(YXPayComponent.Activity.PAY_SUCCESS).build(context);
        intent.putExtra(YXPayApi.GATE_TTRADESERIALID, tradeSerialid);
        YXIntents.launchComponentActivity(context, intent);
    }
}
