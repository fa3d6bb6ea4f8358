/*
 * Chooses the pay tool class from the pay type's tool type and passes every other argument
 * unchanged to its constructor.
 */
package im.yixin.paysdk.paygate.paytool;

import android.os.Handler;

import im.yixin.paysdk.YXPayDelegate;
import im.yixin.paysdk.paygate.meta.YXPayGoods;
import im.yixin.paysdk.paygate.meta.YXPayType;
import im.yixin.paysdk.paygate.req.YXPayRequest;

public class YXPayToolFactory {
	public static YXAbsPayTool createPayTool(YXPayType payType, Handler handler, String accessToken, YXPayGoods yxPayGoods, YXPayRequest payRequest, YXPayDelegate payDelegate) {
	    YXAbsPayTool payTool = null;
	    // Covers three tool types: mock, Alipay and UnionPay.
	    switch (payType.getPayToolType()) {
        case YXPayType.PAY_TYPE_EPAY_MOCK:
            payTool = new YXEPayMockTool(handler, accessToken, yxPayGoods, payRequest, payDelegate);
            break;
        
        case YXPayType.PAY_TYPE_ALIPAY:
            payTool = new YXAliPayTool(handler, accessToken, yxPayGoods, payRequest, payDelegate);
            break;
        
        case YXPayType.PAY_TYPE_UPPAY:
            payTool = new YXUPPayTool(handler, accessToken, yxPayGoods, payRequest, payDelegate);
            break;
        }
	    // Returns null when the tool type matches none of the cases.
	    return payTool;
	}
}
