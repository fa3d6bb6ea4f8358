/*
 * Drives login by combining token handling in YXTokenManager with account fetching in
 * YXAccountManager. login reads the stored token's state and acts on it. A valid token leads
 * straight to an account fetch. A missing token or an expired refresh token reports the status and
 * starts authorization. An expired access token is refreshed first. After a token arrives, by
 * refresh or by exchanging an authorization code in fetchToken, the same account fetch follows.
 * afterGetAccount then either reports success and starts the game timer, or reports UNAUTHORIZED
 * and starts authorization again.
 */
package im.yixin.gamesdk.authorization;

import android.app.Activity;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameStatusCode;
import im.yixin.gamesdk.api.YXGameTimeSynchronous;
import im.yixin.gamesdk.meta.Account;
import im.yixin.gamesdk.meta.GameAccount;
import im.yixin.sdk.api.SendAuthToYX;
import im.yixin.sdk.util.SDKLogger;

/**
 * 登录管理器
 *
 */
public class YXLoginManager {

    // 唯一实例，方便内部使用
    private static YXLoginManager sInstance;


    // token管理器
    private YXTokenManager mTokenManager;

    // user管理器
    private YXAccountManager mAccountManager;

    /**
     * Each construction replaces the static instance and creates fresh managers, so an earlier
     * instance's token and account state is no longer reachable through get().
     */
    public YXLoginManager() {
        sInstance = this;
        mTokenManager = new YXTokenManager();
        mAccountManager = new YXAccountManager();
    }

    public static YXLoginManager get() {
        // Null until a YXLoginManager has been constructed.
        return sInstance;
    }

    /**
     *  login：未授权→授权；已授权→检查用户信息
     *
     * 本方法提供逻辑主要为：<br/>
     *
     * <pre>
     * 1、检查本地是否存在token，是否有效
     * 2、token有效则获取用户信息，已过期则刷新token，不存在或需重新授权则发起授权
     * </pre>
     *
     * @param activity activity
     * @param req      授权信息
     * @param cb       用户信息加载后的回调，异步
     */
    public void login(final Activity activity, final SendAuthToYX.Req req,
                      final YXGameCallbackListener<Void> cb) {

        // load only reads storage and sets the in-memory entry; no network request is made here.
        int status = mTokenManager.load();
        SDKLogger.d(YXLoginManager.class, "login status : " + status);
        switch (status) {
            case YXGameStatusCode.SUCCESS:

                // One-shot listener: it removes itself on its first notification, so later account
                // changes such as logout's clearAccount do not call cb again.
                YXAccountListener accountListener = new YXAccountListener() {
                    @Override
                    public void onAccountChangeListener(final GameAccount user) {
                        mAccountManager.removeListener(this);

                        afterGetAccount(user, activity, req, cb);
                    }
                };

                mAccountManager.fetchAccountWithListener(accountListener);

                break;
            case YXGameStatusCode.TOKEN_EMPTY:
            case YXGameStatusCode.REFRESH_TOKEN_EXPIRED:

                // Unlike the other paths, cb is used here without a null check, so login needs a
                // non-null cb when no usable token is stored.
                cb.callback(status, null);
                mTokenManager.oauth(activity, req);
                break;
            case YXGameStatusCode.TOKEN_EXPIRED:

                // load has already put the expired entry in memory, so refreshToken can read its
                // refresh token; the wrapper fetches the account if the refresh succeeds.
                mTokenManager.refreshToken(activity, tokenListenerWrapper(activity, req, cb));
                break;
        }
    }


    /**
     * 把内存，缓存中的所有登录相关信息清空
     */
    public void logout() {
        // clearAccount notifies listeners before the token is cleared, so isLogin still returns
        // true inside their callbacks.
        mAccountManager.clearAccount();
        mTokenManager.clearTokenEntry();
    }

    /**
     * 是否已经授权
     *
     * @return Token是否存在
     */
    public boolean isLogin() {
        return mTokenManager.isLogin();
    }

    /**
     * 授权回调接口的结果处理，用授权码换取token，之后获取用户信息
     *
     * @param activity 传递变量
     * @param code     授权码
     * @param cb       回调
     */
    public void fetchToken(Activity activity, String code, final YXGameCallbackListener<Void> cb) {
        // req is null here, so any later authorization uses a default request built in oauth.
        mTokenManager.fetchToken(activity, code, tokenListenerWrapper(activity, null, cb));
    }

    private YXGameCallbackListener<Void> tokenListenerWrapper(final Activity activity,
                                                              final SendAuthToYX.Req req, final YXGameCallbackListener<Void> cb) {
        // Shared by the refresh path and the code-exchange path, so both end in the same account
        // fetch and afterGetAccount handling.
        return new YXGameCallbackListener<Void>() {
            @Override
            public void callback(int resultCode, Void data) {
                // A failed token fetch is passed on as it is; YXTokenManager has already started
                // authorization again. A null account then leads to authorization in
                // afterGetAccount.
                if (resultCode != YXGameStatusCode.SUCCESS) {
                    if (cb != null) {
                        cb.callback(resultCode, null);
                    }
                    return;
                }
                YXAccountListener accountListener = new YXAccountListener() {
                    @Override
                    public void onAccountChangeListener(GameAccount user) {
                        mAccountManager.removeListener(this);
                        afterGetAccount(user, activity, req, cb);
                    }
                };
                mAccountManager.fetchAccountWithListener(accountListener);
            }
        };
    }

    /**
     * 获取user信息后的逻辑
     *
     * @param account  用户信息
     * @param activity activity变量
     * @param req      授权变量
     * @param cb       回调
     */
    private void afterGetAccount(Account account, Activity activity,
                                 SendAuthToYX.Req req, YXGameCallbackListener<Void> cb) {
        // A non-null account means the account request succeeded.
        if (account != null) {
            if (cb != null) {
                cb.callback(YXGameStatusCode.SUCCESS, null);
            }
            // The game timer starts only after a successful login.
            YXGameTimeSynchronous.get().onGameStart();
        } else {
            if (cb != null) {
                cb.callback(YXGameStatusCode.UNAUTHORIZED, null);
            }
            mTokenManager.oauth(activity, req);
        }
    }

    /**
     * 获取token
     *
     * @return string
     */
    public String getAccessToken() {
        // Null when no token entry is in memory.
        return mTokenManager.getToken();
    }

    /**
     * 获取用户信息，外部使用
     *
     * @param accountListener 用户信息监听器
     * @return 用户信息
     */
    public GameAccount getAccount(YXAccountListener accountListener) {
        // Starts no fetch and may return null; the listener receives later changes.
        return mAccountManager.getAccount(accountListener);
    }

    /**
     * 移除用户信息监听器
     *
     * @param accountListener 用户信息监听器
     */
    public void removeListener(YXAccountListener accountListener) {
        mAccountManager.removeListener(accountListener);
    }
}
