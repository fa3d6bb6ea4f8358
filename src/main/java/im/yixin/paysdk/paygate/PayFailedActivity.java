/*
 * Shows the pay-failure screen from a layout looked up by name. When the user presses back, it
 * reports NORMAL_ERROR to the statically held delegate, so registerPayDelegate must be called
 * before the activity starts or nothing is reported.
 */
package im.yixin.paysdk.paygate;

import android.app.Activity;
import android.os.Bundle;

import im.yixin.gamesdk.util.YXResUtil;
import im.yixin.paysdk.YXPayDelegate;
import im.yixin.paysdk.YXPayResultCode;

/**
 * 代表充值失败的提示页面, 里面的内容由yx_pay_failed_activity.xml指定
 * 
 */
public class PayFailedActivity extends Activity {

	//YXPayDelegate的实例
	private static YXPayDelegate sPayDelegate;

	public static void registerPayDelegate(YXPayDelegate delegate) {
		// The delegate is static, so the value set here is the one every instance of this screen
		// reports to.
		sPayDelegate = delegate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(YXResUtil.getLayoutIdByName(this, "yx_pay_failed_activity"));
	}

	/**
	 * 如果点击了系统返回键, 通知交易失败
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (sPayDelegate != null) {
			sPayDelegate.onTradeComplete(YXPayResultCode.NORMAL_ERROR);
		}
	}

}
