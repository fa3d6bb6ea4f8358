/*
 * Mock tool that opens the pay URL in the web view when YXPayConstants.DEBUG_MODE is set.
 * Otherwise it takes the base request path, and this class does not override callPaySdk.
 */
package im.yixin.paysdk.paygate.paytool;

import android.os.Handler;

import im.yixin.paysdk.YXPayConstants;
import im.yixin.paysdk.YXPayDelegate;
import im.yixin.paysdk.paygate.meta.YXPayGoods;
import im.yixin.paysdk.paygate.req.YXPayRequest;

public class YXEPayMockTool extends YXAbsPayTool {
	public YXEPayMockTool(Handler handler, String accessToken, YXPayGoods yxPayGoods, YXPayRequest payRequest, YXPayDelegate payDelegate) {
		super(handler, accessToken, yxPayGoods, payRequest, payDelegate);
	}

	@Override
	public boolean isWebViewPay() {
		return YXPayConstants.DEBUG_MODE;
	}
}
