/*
 * Declares the pay gateway's request operations, each returning a key that cancelTask accepts,
 * along with the gateway URLs, whose scheme depends on the debug flag.
 */
package im.yixin.paysdk.paygate.req;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.paysdk.YXPayConstants;
import im.yixin.paysdk.paygate.meta.YXPayResult;

import org.json.JSONObject;

public interface YXPayRequest {
    String GAME_PAY_URL = (YXPayConstants.DEBUG_MODE ? "http://pay-gateway.example" : "https://pay-gateway.example") + "/pay";

    static class URL {

        /**
         * Built on each call by appending the endpoint path to GAME_PAY_URL.
         */
        public static String getPayResult() {
            return GAME_PAY_URL + "/epay/getPayResult";
        }

    }

    String getPayGateInfo(String url, YXGameCallbackListener<Object[]> callback);

    String pay(String url, YXGameCallbackListener<JSONObject> callback);

    String getPayResult(String tradeSerialId, YXGameCallbackListener<YXPayResult> callback);

    void cancelAll();

    void cancelTask(String key);

}
