package im.yixin.paysdk.paygate.paytool;

import android.os.Handler;

import im.yixin.paysdk.YXPayDelegate;
import im.yixin.paysdk.paygate.meta.YXPayGoods;
import im.yixin.paysdk.paygate.meta.YXPayType;
import im.yixin.paysdk.paygate.req.YXPayRequest;

public class YXPayToolFactory {
	public static YXAbsPayTool createPayTool(YXPayType payType, Handler mHandler, String accessToken, YXPayGoods yxPayGoods, YXPayRequest payRequest, YXPayDelegate payDelegate) {
	    YXAbsPayTool payTool = null;
	    switch (payType.getPayToolType()) {
        case 0:
            payTool = new YXEPayMockTool(mHandler, accessToken, yxPayGoods, payRequest, payDelegate);
            break;
        
        case 1:
            payTool = new YXAliPayTool(mHandler, accessToken, yxPayGoods, payRequest, payDelegate);
            break;
        
        case 2:
            payTool = new YXUPPayTool(mHandler, accessToken, yxPayGoods, payRequest, payDelegate);
            break;
        }
	    return payTool;
	}
}
