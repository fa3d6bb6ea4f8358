package im.yixin.paysdk;

/**
 * The game's payment callback: 0 success, 1 user cancel, -1 error (see YXPayResultCode); the web
 * pay flows pass on the "result" value of the page that closes them.
 */
public interface YXPayDelegate {

    void onTradeComplete(int resultCode);
}
