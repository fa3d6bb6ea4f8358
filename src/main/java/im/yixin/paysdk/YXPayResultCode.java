/*
 * Integer outcomes passed to YXPayDelegate.onTradeComplete by the payment activity.
 */
package im.yixin.paysdk;

public interface YXPayResultCode {

    int LOTTERY_NO_END = 250;

    int FAIL = 400;

    int SUCCESS = 0;

    int USER_CANCEL = 1;

    int NORMAL_ERROR = -1;

    int FAIL_TO_ACTIVITY = -2;
}
