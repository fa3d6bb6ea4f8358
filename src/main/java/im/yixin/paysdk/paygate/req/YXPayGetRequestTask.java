/*
 * Builds GET request tasks for the pay gateway and can sign their query parameters. Callers
 * collect parameters on the Builder and call needSign() if the request must be signed. They then
 * call build(), which signs the map first and then constructs the task. When the unsigned task
 * runs, it sends its URL, parameters and headers through the shared SDKHttpUtils instance.
 */
package im.yixin.paysdk.paygate.req;

import android.text.TextUtils;

import im.yixin.gamesdk.api.YXGameRequestListener;
import im.yixin.gamesdk.authorization.YXLoginManager;
import im.yixin.gamesdk.inner.req.YXSecurityUtils;
import im.yixin.gamesdk.inner.req.parser.YXParser;
import im.yixin.gamesdk.inner.req.tasks.YXGameGetRequestTask;
import im.yixin.sdk.util.SDKHttpUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class YXPayGetRequestTask<T> extends YXGameGetRequestTask<T> {

    public YXPayGetRequestTask(String url, Map<String, String> params, String infoKey, YXGameRequestListener<T> callback, YXParser<T> parser) {
        super(url, params, infoKey, callback, parser);

    }

    @Override
    protected String request() throws Exception {
        // Sends the stored URL and parameters, together with getHeaders(), as a GET through the
        // shared HTTP helper and returns its string result.
        return SDKHttpUtils.getInstance().get(mURL, mParams, getHeaders());
    }

    public static class Builder<E> extends YXGameGetRequestTask.Builder<E> {

        /**
         * Insertion-ordered so that sign() encodes the values in the order they were added; it is
         * created lazily on first use.
         */
        protected LinkedHashMap<String, String> mParams;

        protected boolean mSign;

        private void ensureParams() {
            if (mParams == null) {
                mParams = new LinkedHashMap<String, String>();
            }
        }

        public Builder<E> addParam(String key, String value) {
            // Entries whose key or value is null or empty are dropped without notice, so they
            // never reach the signature.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                ensureParams();
                mParams.put(key, value);
            }
            return this;
        }

        @Override
        public Builder<E> params(Map<String, String> params) {
            if (params != null && params.size() != 0) {
                ensureParams();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    mParams.put(e.getKey(), e.getValue());
                }
            }
            return this;
        }

        protected Builder<E> needSign() {
            this.mSign = true;
            return this;
        }

        /**
         * Adds v=4 and the login access token, then encodes every value in insertion order and
         * stores the result under sign. The sign entry goes in last so it is not part of its own
         * input; for example, trade_serialid=x gives the values [x, 4, token]. A key that was
         * already present keeps its original position when it is overwritten.
         */
        private void sign() {
            if (mSign) {
                ensureParams();
                mParams.put("v", String.valueOf(4));
                mParams.put("access_token", YXLoginManager.get().getAccessToken());
                String[] values = new String[mParams.size()];
                mParams.values().toArray(values);
                String sign = YXSecurityUtils.encode(values);
                mParams.put("sign", sign);
            }
        }

        @Override
        public YXGameGetRequestTask<E> build() {
            // Signing has to happen before construction so the task gets the finished map. Signed
            // builds produce the base task class, and unsigned ones produce this subclass.
            sign();
            return mSign ? new YXGameGetRequestTask<>(mURL, mParams, mInfoKey, mCallback, mParser) : new YXPayGetRequestTask<>(mURL, mParams, mInfoKey, mCallback, mParser);
        }

    }

}
