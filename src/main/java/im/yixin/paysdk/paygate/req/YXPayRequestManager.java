/*
 * Implements the pay requests by setting up one YXPayGetRequestTask.Builder per call and handing
 * it to YXPayTaskManager. Each builder gets a URL, a parser that turns the response text into the
 * callback's type, and the callback. Every scheduled key is returned to the caller for single
 * cancellation and also recorded so that cancelAll can reach all requests issued through this
 * instance.
 */
package im.yixin.paysdk.paygate.req;

import android.text.TextUtils;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.inner.req.parser.YXDefaultParser;
import im.yixin.paysdk.paygate.YXPayTaskManager;
import im.yixin.paysdk.paygate.meta.YXPayGoods;
import im.yixin.paysdk.paygate.meta.YXPayLottery;
import im.yixin.paysdk.paygate.meta.YXPayResult;
import im.yixin.paysdk.paygate.meta.YXPayType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class YXPayRequestManager implements YXPayRequest {

    /**
     * Keys of every task scheduled here; entries are only ever added, even after cancelTask.
     */
    private List<String> mRequestKeys = new ArrayList<>();

    @Override
    public String getPayGateInfo(String url, YXGameCallbackListener<Object[]> callback) {
        YXPayGetRequestTask.Builder<Object[]> builder = new YXPayGetRequestTask.Builder<>();
        // 创建请求
        builder.url(url)
                .parser(new YXDefaultParser<Object[]>() {
                    @Override
                    public Object[] parseResult(String result) {
                        // Becomes a three-element array of goods, pay types and lottery. It is
                        // null when the text is empty, is not valid JSON, or lacks goods or pay
                        // types; a null lottery is still accepted.
                        Object[] infos = null;
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jobj = new JSONObject(result);
                                infos = new Object[]{
                                        YXPayGoods.fromJson(jobj),
                                        YXPayType.fromJson(jobj),
                                        YXPayLottery.fromJson(jobj)
                                };
                                if (infos[0] == null || infos[1] == null) {
                                    infos = null;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                infos = null;
                            }
                        }
                        return infos;
                    }
                })
                .callback(callback);
        return schedule(builder);
    }

    @Override
    public String pay(String url, YXGameCallbackListener<JSONObject> callback) {
        YXPayGetRequestTask.Builder<JSONObject> builder = new YXPayGetRequestTask.Builder<>();
        // 创建请求
        builder.url(url)
                .parser(new YXDefaultParser<JSONObject>() {
                    @Override
                    public JSONObject parseResult(String result) {
                        // The whole response as a JSONObject, or null for empty or unparsable
                        // text.
                        JSONObject payResult = null;
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                payResult = new JSONObject(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return payResult;
                    }
                })
                .callback(callback);
        return schedule(builder);
    }

    @Override
    public String getPayResult(String tradeSerialId, YXGameCallbackListener<YXPayResult> callback) {
        YXPayGetRequestTask.Builder<YXPayResult> builder = new YXPayGetRequestTask.Builder<>();
        // 构造请求
        builder.url(YXPayRequest.URL.getPayResult());
        // The only signed request here. If tradeSerialId is empty, addParam drops it, so only v
        // and access_token get signed.
        builder.addParam("trade_serialid", tradeSerialId).needSign();
        // 接口请求结果回调处理
        builder
                .parser(new YXDefaultParser<YXPayResult>() {
                    @Override
                    public YXPayResult parseResult(String result) {
                        // Handling of empty or invalid text is left to YXPayResult.fromJson.
                        return YXPayResult.fromJson(result);
                    }
                })
                .callback(callback);
        return schedule(builder);
    }

    /**
     * 任务调度
     */
    private String schedule(YXPayGetRequestTask.Builder builder) {
        String key = YXPayTaskManager.schedule(builder);
        mRequestKeys.add(key);
        return key;
    }

    @Override
    public void cancelAll() {
        for (String key : mRequestKeys) {
            // Each recorded key is cancelled in turn, including keys that were already passed to
            // cancelTask.
            YXPayTaskManager.cancelTask(key);
        }
    }

    @Override
    public void cancelTask(String key) {
        // Forwards the key directly; it stays in mRequestKeys.
        YXPayTaskManager.cancelTask(key);
    }

}
