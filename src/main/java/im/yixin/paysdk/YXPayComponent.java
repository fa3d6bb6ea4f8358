package im.yixin.paysdk;

/**
 * PAY module component api
 */
public interface YXPayComponent {

    String NAME = "yx_pay";

    interface Activity {

        /**
         * 当支付成功时发送
         */
        String PAY_SUCCESS = "pay_success";
    }
}
