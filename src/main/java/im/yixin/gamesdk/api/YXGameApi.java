package im.yixin.gamesdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import im.yixin.gamesdk.exception.YXGameListenerException;
import im.yixin.gamesdk.inner.req.YXGameRequest;
import im.yixin.sdk.api.BaseReq;
import im.yixin.sdk.api.IYXAPICallbackEventHandler;
import im.yixin.sdk.api.SendAuthToYX;

/**
 * 对外公开的主接口
 */
public interface YXGameApi extends YXGameRequest {
    /**
     * Sent as the "sdkVer" field of every game time report, as a string such as "6".
     */
    int VERSION = 6;

    String VERSION_NAME = "2.1.2";

    /**
     * 注册游戏到易信
     *
     * @return true则注册到易信的请求成功发出。具体的注册结果可通过监听 {@link im.yixin.sdk.api.IYXAPIEventHandler#onResp(BaseResp)}
     * 获得
     */
    boolean registerGame();

    /**
     * 向易信取消注册本游戏。
     */
    void unRegisterGame();

    /**
     * 向易信发送请求
     *
     * @param req 发送的内容
     * @return true则发送操作成功，不代表易信最终接收到这个请求。具体的接收请求结果可通过监听 {@link im.yixin.sdk.api.IYXAPIEventHandler#onResp(BaseResp)}得到。
     */
    boolean sendRequest(BaseReq req);

    /**
     * Read from YXMetaInfo, which YXGameApiImpl initialises from the context it is built with.
     */
    String getGameId();

    String getGameSecret();

    /**
     * 获取{@link YXGameApi}的Context
     */
    Context getApplicationContext();

    /**
     * 发送授权请求
     *
     * @param activity 用于接收授权结果
     * @param req      授权请求
     * @param listener 回调监听器
     * @throws YXGameListenerException 当listener为null时抛出此异常
     */
    void login(Activity activity, SendAuthToYX.Req req, YXGameCallbackListener<Void> listener) throws YXGameListenerException;

    /**
     * 注销，清除游戏的缓存（token等）
     */
    void logout();

    /**
     * 查询用户是否已经登录
     *
     * @return 是否已登录
     */
    boolean isLogin();

    /**
     * 检查易信客户端是否安装
     *
     * @return 是否安装
     */
    boolean isYXAppInstalled();

    /**
     * 检查易信客户端是否支持跳转授权
     *
     * @return 是否支持该功能
     */
    boolean isSupportOauth();

    /**
     * 检查易信客户端是否支持跳转悬浮窗
     *
     * @return 是否支持该功能
     */
    boolean isSupportCollect();

    /**
     * 处理来自易信的回调
     */
    boolean handleIntent(Intent intent, IYXAPICallbackEventHandler handler);

    /**
     * 游戏开始
     *
     * @deprecated 请通过调用showBubble和destroyBubble控制开始和结束
     */
    @Deprecated
    void onGameStart();

    /**
     * 游戏结束
     *
     * @deprecated 请通过调用showBubble和destroyBubble控制开始和结束
     */
    @Deprecated
    void onGameEnd();

    /**
     * 用授权码换取token
     *
     * @param activity 监听授权操作的结果
     * @param code     授权码
     * @param listener 监听后台的授权返回
     */
    void fetchToken(Activity activity, String code, YXGameCallbackListener<Void> listener);

    /**
     * Returns whatever token the login manager holds; requests check it is non-blank before
     * sending.
     */
    String getToken();

    /**
     * 游戏开启气泡
     *
     * @param act 当前activity
     */
    void showBubble(Activity act);

    /**
     * 游戏结束气泡
     *
     * @param act 当前activity
     */
    void destroyBubble(Activity act);

}
