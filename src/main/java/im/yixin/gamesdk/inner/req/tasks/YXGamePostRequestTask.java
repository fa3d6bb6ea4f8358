/*
 * Sends the request as a POST, reusing the parent's token, header, parsing and callback flow and
 * replacing only request. The body is either a caller-given HttpEntity or the params map
 * form-encoded as UTF-8; the Builder picks the entity whenever one is set.
 */
package im.yixin.gamesdk.inner.req.tasks;

import im.yixin.gamesdk.api.YXGameRequestListener;
import im.yixin.gamesdk.inner.req.parser.YXParser;
import im.yixin.sdk.util.SDKHttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class YXGamePostRequestTask<T> extends YXGameGetRequestTask<T> {

    /**
     * When non-null it is sent as the body, and mParams is not encoded into it.
     */
    private HttpEntity mEntity;

    public YXGamePostRequestTask(String url, Map<String, String> params, String infoKey, YXGameRequestListener<T> callback, YXParser<T> parser) {
        super(url, params, infoKey, callback, parser);
    }

    public YXGamePostRequestTask(String url, HttpEntity entity, String infoKey, YXGameRequestListener<T> callback, YXParser<T> parser) {
        super(url, null, infoKey, callback, parser);
        mEntity = entity;
    }

    /**
     * Copies each map entry into a form pair; a null map gives an empty form body.
     */
    private List<NameValuePair> transParams() {
        Map<String, String> params = getParams();
        if (params == null) {
            return new ArrayList<>();
        }

        List<NameValuePair> values = new ArrayList<>(3);
        for (Map.Entry<String, String> param : params.entrySet()) {
            BasicNameValuePair nameValuePair = new BasicNameValuePair(param.getKey(), param.getValue());
            values.add(nameValuePair);
        }
        return values;
    }

    @Override
    protected String request() throws Exception {

        HttpEntity entity = mEntity != null ? mEntity : new UrlEncodedFormEntity(transParams(), "UTF-8");
        // Only the form body gets an explicit content type; for a custom entity null is passed.
        String contentType = mEntity == null ? "application/x-www-form-urlencoded; charset=UTF-8" : null;
        return SDKHttpUtils.getInstance().post(mURL, contentType, entity, getHeaders());
    }

    public static class Builder<E> extends YXGameGetRequestTask.Builder<E> {
        private HttpEntity mEntity;

        public Builder<E> httpEntity(HttpEntity entity) {
            mEntity = entity;
            return this;
        }

        @Override
        public YXGamePostRequestTask<E> build() {
            // An entity takes precedence, and params set on the builder are then dropped.
            if (mEntity != null) {
                return new YXGamePostRequestTask<>(mURL, mEntity, mInfoKey, mCallback, mParser);
            }

            return new YXGamePostRequestTask<>(mURL, mParams, mInfoKey, mCallback, mParser);
        }
    }
}
