/*
 * Implements the public game API as one object that builds its helpers once and then delegates to
 * them. The constructor initialises metadata, resources, screen data and the SDK database from the
 * given context before creating the login manager, play-time tracker, Yixin API handle, request
 * manager and float-window helper. Registration, intent handling and the installation and
 * capability checks go to the Yixin API handle, while login, token and logout go to the login
 * manager. Each account, friend, board, message, upload, rank and cancel-authorisation call first
 * passes checkAccessToken, which on a blank token logs out and reports 401 instead of calling the
 * request manager.
 */
package im.yixin.gamesdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import im.yixin.gamesdk.authorization.YXLoginManager;
import im.yixin.gamesdk.exception.YXGameListenerException;
import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowHelper;
import im.yixin.gamesdk.inner.req.YXGameRequestManager;
import im.yixin.gamesdk.inner.support.db.YXSdkDB;
import im.yixin.gamesdk.meta.AppMessage;
import im.yixin.gamesdk.meta.BoardAccount;
import im.yixin.gamesdk.meta.GameAccount;
import im.yixin.gamesdk.meta.ResourceType;
import im.yixin.gamesdk.meta.ShareMessage;
import im.yixin.gamesdk.util.YXMetaInfo;
import im.yixin.gamesdk.util.YXResUtil;
import im.yixin.gamesdk.util.YXScreenUtil;
import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.IYXAPICallbackEventHandler;
import im.yixin.sdk.api.SendAuthToYX;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.util.SDKLogger;
import im.yixin.sdk.util.StringUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

/**
 * 注册全局context，打开数据库，在内存中持有各管理工具类
 */
class YXGameApiImpl implements YXGameApi {

    /**
     * Handle to the Yixin client, created with the application context and the game id;
     * registration, intent handling and the installed and capability checks all go through it.
     */
    private IYXAPI mYXApi;
    private Context mContext;
    /**
     * Source of the access token that gates every remote request and the play-time tracking in
     * onGameStart and onGameEnd.
     */
    private YXLoginManager mLoginManager;
    private YXGameTimeSynchronous mGameTimeSynchronous; // 同步游戏时长
    private YXGameRequestManager mRequestManager;       // 远程交互管理器
    private YXFloatWindowHelper mFloatWindowHelper;     // 游戏悬浮框帮助类

    protected YXGameApiImpl(Context context) {
        // Only the application context is stored, while the init helpers and the time tracker
        // receive the context exactly as it was passed in.
        this.mContext = context.getApplicationContext();
        YXMetaInfo.init(context);
        YXResUtil.init(context);
        // 获取屏幕宽高数据
        YXScreenUtil.GetInfo(context);
        //初始化数据库
        YXSdkDB.open(context);
        this.mLoginManager = new YXLoginManager();
        // Constructing the tracker also makes it the instance that YXGameTimeSynchronous.get()
        // returns.
        this.mGameTimeSynchronous = new YXGameTimeSynchronous(context);
        // The game id given to the Yixin API is read from YXMetaInfo, which was initialised at the
        // top of this constructor.
        this.mYXApi = YXAPIFactory.createYXAPI(mContext, YXMetaInfo.getGameId());
        this.mRequestManager = new YXGameRequestManager();
        this.mFloatWindowHelper = new YXFloatWindowHelper();
    }

    /**
     * 检查参数指定的参数都不为空
     *
     * @param parameterValues 需要检查的参数
     * @throws IllegalArgumentException 当随意一个参数为空时则抛出该异常
     */
    public void checkArgumentsNotBlank(String... parameterValues) throws IllegalArgumentException {
        if (parameterValues != null && parameterValues.length >= 1) {
            for (int i = 0; i < parameterValues.length; i++) {
                if (StringUtil.isBlank(parameterValues[i])) {
                    throw new IllegalArgumentException("arguments " + i + " is blank, invalid!");
                }
            }
        }
    }

    /**
     * 检验token是否有效，无效时注销并回调401
     */
    private boolean checkAccessToken(YXGameCallbackListener callback) {
        boolean isCheckOk = true;
        try {
            checkArgumentsNotBlank(mLoginManager.getAccessToken());
        } catch (final IllegalArgumentException iae) {
            SDKLogger.e(YXGameApi.class, "token为空", iae);
            logout();
            if (callback != null) {
                callback.callback(YXGameStatusCode.UNAUTHORIZED, null);
            }
            isCheckOk = false;
        }
        return isCheckOk;
    }

    @Override
    public boolean registerGame() {
        return this.mYXApi.registerApp();
    }

    @Override
    public void unRegisterGame() {
        this.mYXApi.unRegisterApp();
    }

    @Override
    public boolean sendRequest(BaseReq req) {
        return this.mYXApi.sendRequest(req);
    }

    @Override
    public String getGameId() {
        return YXMetaInfo.getGameId();
    }

    @Override
    public String getGameSecret() {
        return YXMetaInfo.getGameSecret();
    }

    @Override
    public Context getApplicationContext() {
        return this.mContext;
    }

    @Override
    public void login(Activity activity, SendAuthToYX.Req req, YXGameCallbackListener<Void> listener) throws YXGameListenerException {
        // A null listener is refused before the login manager is involved, so no authorisation
        // flow starts without somewhere to report its result.
        if (listener == null) {
            throw new YXGameListenerException("listener 不能为空");
        }
        this.mLoginManager.login(activity, req, listener);
    }

    @Override
    public void logout() {
        this.mLoginManager.logout();
        this.mRequestManager.logout();
        this.mFloatWindowHelper.logout();
    }

    @Override
    public boolean isLogin() {
        return this.mLoginManager.isLogin();
    }

    @Override
    public boolean isYXAppInstalled() {
        return this.mYXApi.isYXAppInstalled();
    }

    @Override
    public boolean isSupportOauth() {
        return this.mYXApi.isSupportOauth();
    }

    @Override
    public boolean isSupportCollect() {
        return this.mYXApi.isSupportCollect();
    }

    @Override
    public boolean handleIntent(Intent intent, IYXAPICallbackEventHandler handler) {
        return this.mYXApi.handleIntent(intent, handler);
    }

    @Deprecated
    @Override
    public void onGameStart() {
        // Play-time tracking only starts while a token is held, so calling showBubble before login
        // shows the bubble without recording a session.
        if (!StringUtil.isBlank(this.mLoginManager.getAccessToken())) {
            this.mGameTimeSynchronous.onGameStart();
        }
    }

    @Deprecated
    @Override
    public void onGameEnd() {
        // Likewise an end is only recorded while a token is held; if logout cleared it first, the
        // tracker keeps its open session.
        if (!StringUtil.isBlank(this.mLoginManager.getAccessToken())) {
            this.mGameTimeSynchronous.onGameEnd();
        }
    }

    @Override
    public void fetchToken(Activity activity, String code, YXGameCallbackListener<Void> listener) {
        this.mLoginManager.fetchToken(activity, code, listener);
    }

    @Override
    public String getToken() {
        return this.mLoginManager.getAccessToken();
    }

    @Override
    public void showBubble(Activity act) {
        // Time tracking runs even when act is null; the bubble itself is shown through the shared
        // YXFloatWindowHelper.get() instance.
        onGameStart();
        if (act != null) {
            YXFloatWindowHelper.get().showBubble(act);
        }
    }

    @Override
    public void destroyBubble(Activity act) {
        // Mirrors showBubble: the session end is recorded first, then the bubble is removed if an
        // activity is given.
        onGameEnd();
        if (act != null) {
            YXFloatWindowHelper.get().destroyBubble(act);
        }
    }

    @Override
    public void getAccountInfo(YXGameCallbackListener<GameAccount> callback) throws Exception {
        // Pattern for every request method below: when the token check fails the callback has
        // already received 401, so the request manager is not called and nothing is thrown.
        if (checkAccessToken(callback)) this.mRequestManager.getAccountInfo(callback);
    }

    @Override
    public void getFriendList(YXGameCallbackListener<List<GameAccount>> callback) throws Exception {
        if (checkAccessToken(callback)) this.mRequestManager.getFriendList(callback);
    }

    @Override
    public void getFriendInGameList(YXGameCallbackListener<List<GameAccount>> callback) throws Exception {
        if (checkAccessToken(callback)) this.mRequestManager.getFriendInGameList(callback);
    }

    @Override
    public void applyAddFriend(String friendUid, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (checkAccessToken(callback)) this.mRequestManager.applyAddFriend(friendUid, callback);
    }

    @Override
    public void getTopBoardList(String customBoardCode, int startIndex, YXGameCallbackListener<List<BoardAccount>> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.getTopBoardList(customBoardCode, startIndex, callback);
    }

    @Override
    public void getFriendBoardList(String customBoardCode, int startIndex, YXGameCallbackListener<List<BoardAccount>> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.getFriendBoardList(customBoardCode, startIndex, callback);
    }

    @Override
    public void getFriendBoardList(String customBoardCode, YXGameCallbackListener<List<BoardAccount>> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.getFriendBoardList(customBoardCode, callback);
    }

    @Override
    public void updateBoardScore(String customBoardCode, BigDecimal value, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.updateBoardScore(customBoardCode, value, callback);
    }

    @Override
    public void inviteFriend(String friendUid, AppMessage msg, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.inviteFriend(friendUid, msg, callback);
    }

    @Override
    public void sendAppMessageToGameFriend(String friendUid, AppMessage msg, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.sendAppMessageToGameFriend(friendUid, msg, callback);
    }

    @Override
    public void sendAppMessageToCircle(AppMessage msg, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.sendAppMessageToCircle(msg, callback);
    }

    @Override
    public void sendShareMessage(String friendUid, ShareMessage shareMsg, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.sendShareMessage(friendUid, shareMsg, callback);
    }

    @Override
    public void sendShareMessageToCircle(ShareMessage shareMsg, YXGameCallbackListener<Boolean> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.sendShareMessageToCircle(shareMsg, callback);
    }

    @Override
    public void upload(File gameFile, ResourceType type, YXGameCallbackListener<String> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.upload(gameFile, type, callback);
    }

    @Override
    public void upload(byte[] gameFile, ResourceType type, YXGameCallbackListener<String> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.upload(gameFile, type, callback);
    }

    @Override
    public void getUserRank(String boardcode,YXGameCallbackListener<Double> callback) throws Exception {
        if (checkAccessToken(callback))
            this.mRequestManager.getUserRank(boardcode,callback);
    }

    @Override
    public void cancelOAuth(final YXGameCallbackListener<Boolean> callback) {
        // The caller's callback is wrapped so that a successful revocation also logs out locally,
        // then the status and result are forwarded unchanged; a null outer callback is tolerated.
        if (checkAccessToken(callback))
            this.mRequestManager.cancelOAuth(new YXGameCallbackListener<Boolean>() {
                @Override
                public void callback(int status, Boolean isOk) {
                    if (isOk) {
                        YXGameApiImpl.this.logout();
                    }
                    if (callback != null) {
                        callback.callback(status, isOk);
                    }
                }
            });
    }

    @Override
    public void upgrade(Context context) {
    	// The request manager receives the stored application context, not the argument.
    	this.mRequestManager.upgrade(mContext);
    }

}
