package im.yixin.sdk.api;

/**
 * Receives what IYXAPI.handleIntent reads from an Intent of the messenger app.
 */
public interface IYXAPICallbackEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
