/*
 * Holds the current OAuth token entry in memory and persists its JSON through YXPref. load
 * classifies the stored entry by its age since it was saved. oauth starts authorization through
 * the installed app, or through a dialog that cannot be cancelled. fetchToken and refreshToken
 * share one GET request path that parses the response, saves the raw JSON and sets the in-memory
 * entry; on failure the listener is told and authorization starts again. refreshToken reads the
 * refresh token from memory, so load or an earlier fetch must have set it.
 */
package im.yixin.gamesdk.authorization;

import android.app.Activity;
import android.text.TextUtils;

import im.yixin.gamesdk.api.YXGameApi;
import im.yixin.gamesdk.api.YXGameApiFactory;
import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameStatusCode;
import im.yixin.gamesdk.inner.req.YXGameRequest;
import im.yixin.gamesdk.inner.req.YXGameTaskManager;
import im.yixin.gamesdk.inner.req.parser.YXDefaultParser;
import im.yixin.gamesdk.inner.req.tasks.YXGameGetRequestTask;
import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.gamesdk.meta.TokenEntry;
import im.yixin.gamesdk.util.YXTimeUtil;
import im.yixin.sdk.api.SendAuthToYX;
import im.yixin.sdk.util.SDKLogger;
import im.yixin.sdk.util.YXAuthDialog;

import org.json.JSONException;

class YXTokenManager {

    /**
     * Null means not logged in for isLogin and getToken. It is set by load and by a successful
     * fetch, and cleared by clearTokenEntry.
     */
    private TokenEntry mTokenEntry;

    /**
     * 从本地读取token</br>
     * 仅加载数据到内存，不做网络层面的数据更新，例如：token刷新
     *
     * @return 0－－成功， 1－－不存在，2－－需要更新， 3－－需要重新授权
     */
    public int load() {
        String json = YXPref.getTokenEntry();
        // An empty saved string, as written by clearTokenEntry, reads as no token.
        if (TextUtils.isEmpty(json)) {
            return YXGameStatusCode.TOKEN_EMPTY;
        }

        TokenEntry tokenEntry = null;
        try {
            tokenEntry = TokenEntry.fromJson(json);

            long saveTime = YXPref.getTokenEntrySaveTime();
            long curTime = System.currentTimeMillis();

            // refresh token expired
            if ((curTime - saveTime) / 1000 > YXTimeUtil.getSecsOfDays(90)) {
                // Example: an entry saved 91 days ago exceeds the 90-day limit, so this status is
                // returned without updating memory. The check comes before the expires_in check,
                // so entries this old are never refreshed.
                return YXGameStatusCode.REFRESH_TOKEN_EXPIRED;
            }

            // 过期时间按相对于保存时间的秒数计算
            if ((curTime - saveTime) / 1000 > tokenEntry.getExpires_in()) {
                // 刷新token需要用到refresh token
                updateTokenEntry(tokenEntry);
                // Example: with expires_in 7200 and the entry saved 7201 seconds ago, 7201 > 7200
                // gives TOKEN_EXPIRED. Integer division drops milliseconds, so an age of 7200.9
                // seconds still counts as valid.
                return YXGameStatusCode.TOKEN_EXPIRED;
            }
        } catch (JSONException e) {
            // A stored entry that cannot be parsed is erased, as if none was stored.
            clearTokenEntry();
            SDKLogger.e(YXTokenManager.class, "load token entry fail", e);
            return YXGameStatusCode.TOKEN_EMPTY;
        }

        // 更新内存
        updateTokenEntry(tokenEntry);

        return YXGameStatusCode.SUCCESS;
    }

    public void updateTokenEntry(TokenEntry tokenEntry) {
        // Memory only; the JSON is persisted by the fetch parser.
        mTokenEntry = tokenEntry;
    }

    public void clearTokenEntry() {
        mTokenEntry = null;
        // The empty string makes the next load return TOKEN_EMPTY.
        YXPref.saveTokenEntry("");
    }

    public String getToken() {
        return null == mTokenEntry ? null : mTokenEntry.getAccess_token();
    }

    public boolean isLogin() {
        return null != mTokenEntry;
    }

    /**
     * 关于登录授权
     *
     * @param context activity context
     * @param req     授权请求参数
     */
    /* package */ void oauth(Activity context, SendAuthToYX.Req req) {
        final YXGameApi yxapi = YXGameApiFactory.getApiInstance(context);
        if (req == null) {
            req = new SendAuthToYX.Req();
        }
        // A caller-supplied redirect URL is kept and only an empty one is replaced. The caller's
        // req object is modified in place.
        if (TextUtils.isEmpty(req.redirectUrl)) {
            req.redirectUrl = YXGameRequest.URL.oauthDefaultCallBackURL();
        }

        // With the app installed the request goes through it; otherwise authorization runs in a
        // dialog.
        if (yxapi.isYXAppInstalled()) {
            // send oauth request
            yxapi.sendRequest(req);
        } else {
            final YXAuthDialog dialog = new YXAuthDialog(context, yxapi.getGameId(), req);
            // 取消dialog的返回键取消处理
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * 取消oauth
     *
     * @param tag 授权标识
     * @return 是否成功
     */
    /*package*/boolean cancelOAuth(String tag) {
        return YXAuthDialog.cancelOAuth(tag);
    }

    /**
     * 用临时授权码获取token
     *
     * @param activity activity
     * @param tempCode temp code
     * @param listener 回调
     */
    /*package*/ void fetchToken(final Activity activity, String tempCode, final YXGameCallbackListener<Void> listener) {
        fetchToken(activity, false, tempCode, listener);
    }

    /**
     * 刷新token
     *
     * @param activity 需要跳转登录
     * @param listener 回调接口
     */
    /*package*/ void refreshToken(final Activity activity, final YXGameCallbackListener<Void> listener) {
        // Requires mTokenEntry to be non-null.
        fetchToken(activity, true, mTokenEntry.getRefresh_token(), listener);
    }

    private void fetchToken(final Activity activity, boolean isRefreshToken, String tempCode, final YXGameCallbackListener<Void> listener) {
        YXGameApi api = YXGameApiFactory.getApiInstance(null);
        // One URL builder serves both flows: the flag selects refresh or code exchange, and
        // tempCode carries either the authorization code or the refresh token.
        String oauthURL = YXGameRequest.URL.fetchToken(isRefreshToken, api.getGameId(), api.getGameSecret(), tempCode);
        YXGameGetRequestTask.Builder<TokenEntry> builder = new YXGameGetRequestTask.Builder<TokenEntry>();
        builder.url(oauthURL);
        builder.callback(new YXGameCallbackListener<TokenEntry>() {
                    @Override
                    public void callback(int resultCode, TokenEntry data) {
                        // Success needs both a success code and a parsed entry; a parse failure
                        // yields null data and takes the failure branch.
                        if (resultCode == YXGameStatusCode.SUCCESS && data != null) {
                            updateTokenEntry(data);
                            listener.callback(YXGameStatusCode.SUCCESS, null);
                        } else {
                            // The listener gets code 1, then authorization restarts with a default
                            // request, so a redirect URL from the original login req is not
                            // reused.
                            listener.callback(1, null);
                            oauth(activity, null);
                        }
                    }
                });
        builder.parser(new YXDefaultParser<TokenEntry>() {
                    @Override
                    public boolean handleResult() {
                        return true;
                    }

                    @Override
                    public TokenEntry parseResult(String responseResult)
                    {
                        TokenEntry tokenEntry = null;

                        try {
                            // Parsing and saving happen before the callback, and the raw response
                            // text is saved so that a later load parses the same JSON.
                            tokenEntry = TokenEntry.fromJson(responseResult);
                            if (tokenEntry != null) {
                                // 本地保存一份
                                YXPref.saveTokenEntry(responseResult);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return tokenEntry;
                    }
                });

        // The callback is invoked once the scheduled request completes.
        YXGameTaskManager.schedule(builder);
    }
}
