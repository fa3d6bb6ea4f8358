/*
 * Extends YXGameCallbackListener, so callback(code, data) still delivers the result afterwards.
 */
package im.yixin.gamesdk.api;

/**
 * 请求回调，另在请求发出前于主线程收到 onPreRequest。
 */
public interface YXGameRequestListener<T> extends YXGameCallbackListener<T> {

    void onPreRequest();
}
