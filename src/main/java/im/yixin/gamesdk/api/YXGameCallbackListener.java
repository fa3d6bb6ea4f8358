package im.yixin.gamesdk.api;

/**
 * 请求结果回调。code 为 0 表示成功，401 表示未授权，其他为错误码。
 */
public interface YXGameCallbackListener<T> {

    void callback(int code, T data);
}
