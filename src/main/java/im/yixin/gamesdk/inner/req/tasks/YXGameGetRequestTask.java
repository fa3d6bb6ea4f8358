/*
 * Runs one HTTP GET and turns the reply into a typed result for a listener. onPreExecute adds the
 * access token for game API URLs and posts onPreRequest to the shared handler. execute calls the
 * overridable request and then parseResult, and stores the code and the data in a two-slot array.
 * onFinish maps the resulting code onto the listener, passing either the data or the parser's
 * error value. The parser's handleResult flag and the info key decide whether the JSON code field
 * is checked and one field is extracted before parsing. Builder wraps listeners so that an
 * unauthorized code triggers logout.
 */
package im.yixin.gamesdk.inner.req.tasks;

import android.text.TextUtils;

import im.yixin.gamesdk.api.YXGameApiFactory;
import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameRequestListener;
import im.yixin.gamesdk.api.YXGameStatusCode;
import im.yixin.gamesdk.authorization.YXLoginManager;
import im.yixin.gamesdk.exception.YXGameSdkException;
import im.yixin.gamesdk.inner.req.YXGameRequestCode;
import im.yixin.gamesdk.inner.req.parser.YXParser;
import im.yixin.gamesdk.inner.support.infra.DefaultTask;
import im.yixin.gamesdk.inner.support.infra.DefaultTaskCallback;
import im.yixin.gamesdk.inner.support.infra.Handlers;
import im.yixin.gamesdk.util.YXMetaInfo;
import im.yixin.sdk.util.SDKHttpUtils;
import im.yixin.sdk.util.SDKLogger;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class YXGameGetRequestTask<T> extends DefaultTask implements DefaultTaskCallback<T> {

    /**
     * Request URL; also the task tag, and the prefix of the string that getTaskId hashes.
     */
    protected String mURL;
    /**
     * Query params. addToken may create this map or put access_token into it, and that put also
     * changes the map the caller passed in.
     */
    protected Map<String, String> mParams;
    /**
     * Name of the JSON field that getDataByKey extracts; empty means the whole body is used.
     */
    private String mInfoKey;
    private YXGameRequestListener<T> mCallback;
    private YXParser<T> mParser;

    public YXGameGetRequestTask(String url, Map<String, String> params, String infoKey, YXGameRequestListener<T> callback, YXParser<T> parser) {
        mURL = url;
        mParams = params;
        mInfoKey = infoKey;
        mCallback = callback;
        mParser = parser;
        // Registers this task as its own DefaultTaskCallback, which is where onFinish below comes
        // from.
        setCallback(this);
    }

    @Override
    protected String getTaskTag() {
        return mURL;
    }

    /**
     * 根据地址和参数生成的hashCode 来生成 id
     */
    @Override
    protected String getTaskId() {
        String query = "";
        // With no params the id is an empty string rather than a hash of the URL.
        if (mParams == null) {
            return query;
        }

        // Builds the URL followed by key=value& pairs and hashes it, e.g. URL u with {a=1} hashes
        // "ua=1&"; the map's iteration order sets the pair order.
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            query += entry.getKey() + "=" + entry.getValue() + "&";
        }
        query = mURL + query;
        return String.valueOf(query.hashCode());
    }

    @Override
    protected void onPreExecute() {
        // The token goes into mParams here so that the later request carries it.
        addToken();
        if (mCallback != null) {
            // onPreRequest is posted to the shared handler rather than called on the thread
            // running this method.
            Handlers.sharedHandler().post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onPreRequest();
                }
            });
        }
    }

    @Override
    protected Object[] execute(Object[] params) {
        // Slot 0 holds the status code and slot 1 the parsed data, which stays null on any
        // exception caught here.
        Object[] result = new Object[2];
        try {
            String json = request();
            SDKLogger.d(YXGameGetRequestTask.class, "json : " + json);
            result[0] = YXGameRequestCode.SUCCESS_200;
            result[1] = parseResult(json);
        } catch (SDKHttpUtils.HttpCodeException e) {
            if (null != e.getStatusLine() && HttpStatus.SC_UNAUTHORIZED == e.getStatusLine().getStatusCode()) {
                // Token失效
                result[0] = YXGameStatusCode.UNAUTHORIZED;
                SDKLogger.d(YXGameGetRequestTask.class, "Token失效");
            }
            result[0] = e.getStatusLine().getStatusCode();
        } catch (YXGameSdkException e) {
            // Either the code field of a failed JSON reply or PARSE_JSON_ERROR, both raised by
            // getDataByKey.
            result[0] = e.getCode();
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure, including a body that is JSON but not an object and so fails the
            // cast in getDataByKey, reports 400.
            result[0] = 400;
            SDKLogger.e(YXGameGetRequestTask.class, "请求错误", e);
        }
        return result;
    }

    protected String request() throws Exception {
        // GET with mParams as the query and host-dependent headers; YXGamePostRequestTask
        // overrides this.
        return SDKHttpUtils.getInstance().getByParams(mURL, mParams, getHeaders());
    }

    protected Header[] getHeaders() {
        // Compares hosts only: a URL on the API base host gets the meta headers, and a URL on any
        // other host gets null.
        String host = URI.create(mURL).getHost();
        String baseHost = URI.create("https://game.yixin.im/api").getHost();
        boolean needHeader = host.startsWith(baseHost);
        return needHeader ? YXMetaInfo.getHeaders() : null;
    }

    private void addToken() {
        URI uri = URI.create(mURL);
        String query = uri.getQuery();
        // A token already present in the URL's own query string wins, and nothing is added.
        if (!TextUtils.isEmpty(query) && query.contains("access_token")) {
            return;
        }

        // Unlike getHeaders, this is a prefix check on the full URL, so only paths under the API
        // base get a token.
        if (mURL.startsWith("https://game.yixin.im/api")) {
            if (mParams == null) {
                mParams = new HashMap<>();
            }
            mParams.put("access_token", YXLoginManager.get().getAccessToken());
        }
    }

    protected Map<String, String> getParams() {
        return mParams;
    }

    /**
     * Unwraps one field of a JSON object body after checking its code field; an empty key returns
     * the body untouched, with no code check.
     */
    private String getDataByKey(String result, String key) throws YXGameSdkException {
        try {
            if (TextUtils.isEmpty(key)) {
                return result;
            }
            JSONTokener jsonParser = new JSONTokener(result);
            JSONObject jsonValues = (JSONObject) jsonParser.nextValue();
            final String TAG_CODE = "code";
            // A body without a code field is returned whole, not looked up by key.
            if (jsonValues.has(TAG_CODE)) {
                int code = jsonValues.getInt(TAG_CODE);

                // Both success codes pass; any other code becomes a YXGameSdkException carrying
                // the code and the parsed body, and execute turns it into result[0].
                if (code != YXGameRequestCode.SUCCESS_200 && code != YXGameRequestCode.SUCCESS_1) {
                    throw new YXGameSdkException(code, jsonValues);
                }

                // E.g. key info with body {"code":c,"info":{"n":1}}, c a success code, returns
                // {"n":1}; a missing key throws JSONException, reported as PARSE_JSON_ERROR.
                return jsonValues.getString(key);

            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new YXGameSdkException(YXGameStatusCode.PARSE_JSON_ERROR, "解析JSON失败 :" + result);
        }
    }

    private T parseResult(String data) throws YXGameSdkException {
        // The raw body goes straight to the parser only when the parser handles results itself and
        // no info key is set, e.g. YXStringParser with no key; YXBooleanParser, or any set key,
        // goes through getDataByKey first.
        boolean isGeneralApi = mParser != null && mParser.handleResult() && TextUtils.isEmpty(mInfoKey);
        if (!isGeneralApi) {
            data = getDataByKey(data, mInfoKey);
        }

        T parsedData = null;
        // With no parser the data is always null, even on success.
        if (mParser != null) {
            try {
                parsedData = mParser.parseResult(data);
            } catch (Exception e) {
                SDKLogger.d(YXGameGetRequestTask.class, "解析结果出错");
                parsedData = mParser.errorResult();
            }
        }

        return parsedData;
    }

    @Override
    public void onFinish(String msg, int result, T data) {
        if (mCallback != null) {
            // SUCCESS_200 is reported as SUCCESS with the parsed data, which may itself be an
            // errorResult if parsing threw.
            if (YXGameRequestCode.SUCCESS_200 == result) {
                mCallback.callback(YXGameStatusCode.SUCCESS, data);
            } else if (YXGameStatusCode.UNAUTHORIZED == result) {
                // Each non-success code gets the parser's errorResult, or null without a parser;
                // UNAUTHORIZED is forwarded under that same code.
                mCallback.callback(YXGameStatusCode.UNAUTHORIZED, mParser != null ? mParser.errorResult() : null);
            } else {
                mCallback.callback(result, mParser != null ? mParser.errorResult() : null);
            }
        }
    }

    /**
     * Collects the constructor arguments; any field left unset reaches the task as null.
     */
    public static class Builder<E> {
        protected String mURL;
        protected Map<String, String> mParams;
        protected String mInfoKey;
        protected YXGameRequestListener<E> mCallback;
        protected YXParser<E> mParser;

        public Builder<E> url(String url) {
            mURL = url;
            return this;
        }

        /**
         * 请求的参数
         *
         * @param params 请求的参数
         * @return Builder
         */
        public Builder<E> params(Map<String, String> params) {
            mParams = params;
            return this;
        }

        /**
         * info 部分的 key
         *
         * @param infoKey Infokey
         * @return Builder
         */
        public Builder<E> infoKey(String infoKey) {
            mInfoKey = infoKey;
            return this;
        }

        /**
         * 回调函数
         *
         * @param callback 回调函数
         * @return Builder
         */
        public Builder<E> callback(final YXGameCallbackListener<E> callback) {
            // Each callback overload wraps the listener and replaces any listener set earlier.
            mCallback = callbackWrapper(callback);
            return this;
        }

        public Builder<E> callback(YXGameRequestListener<E> callback) {
            mCallback = callbackWrapper(callback);
            return this;
        }

        public Builder<E> parser(YXParser<E> parser) {
            mParser = parser;
            return this;
        }

        private YXGameRequestListener<E> callbackWrapper(final YXGameCallbackListener<E> listener) {
            return new YXGameRequestListener<E>() {
                @Override
                public void onPreRequest() {
                    // onPreRequest only reaches listeners that are also YXGameRequestListener.
                    if (listener != null && listener instanceof YXGameRequestListener) {
                        ((YXGameRequestListener) listener).onPreRequest();
                    }
                }

                @Override
                public void callback(int code, E resultObj) {
                    // Logout runs before the listener hears the unauthorized code, and still runs
                    // when the listener is null.
                    if (code == YXGameStatusCode.UNAUTHORIZED) {
                        YXGameApiFactory.getApiInstance(null).logout();
                    }
                    if (listener != null) {
                        listener.callback(code, resultObj);
                    }
                }
            };
        }

        public YXGameGetRequestTask<E> build() {
            return new YXGameGetRequestTask<>(mURL, mParams, mInfoKey, mCallback, mParser);
        }
    }
}
