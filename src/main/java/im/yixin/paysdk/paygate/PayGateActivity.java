/*
 * Reads a gate URL and access token from the launching intent, then fetches goods, pay-type and
 * lottery data through YXPayRequestManager. It fills the views bound by YXResUtil.inflateView with
 * that data. Tapping a pay type builds a pay tool through YXPayToolFactory and hands it mHandler;
 * a PAY_RESULT message on that handler is mapped onto the static delegate, and then the screen
 * finishes. The back button and the back key report USER_CANCEL. An empty pay URL, an unsupported
 * pay type or a FAIL_TO_ACTIVITY result opens PayFailedActivity and passes the delegate along. The
 * delegate is static and must be registered before launch.
 */
package im.yixin.paysdk.paygate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.yixin.gamesdk.api.YXGameRequestListener;
import im.yixin.gamesdk.inner.support.widget.YXViewID;
import im.yixin.gamesdk.util.YXResUtil;
import im.yixin.paysdk.YXPayDelegate;
import im.yixin.paysdk.YXPayLogger;
import im.yixin.paysdk.YXPayResultCode;
import im.yixin.paysdk.YXPayUtil;
import im.yixin.paysdk.paygate.meta.YXPayGoods;
import im.yixin.paysdk.paygate.meta.YXPayLottery;
import im.yixin.paysdk.paygate.meta.YXPayType;
import im.yixin.paysdk.paygate.paytool.YXAbsPayTool;
import im.yixin.paysdk.paygate.paytool.YXAliPayTool;
import im.yixin.paysdk.paygate.paytool.YXPayToolFactory;
import im.yixin.paysdk.paygate.req.YXPayRequest;
import im.yixin.paysdk.paygate.req.YXPayRequestManager;
import im.yixin.sdk.util.SDKLogger;

import java.util.List;

/**
 * 支付渠道列表activity, 展示商品信息和可用的支付渠道列表. 
 * 
 * 展示界面由res-layout文件夹下名称为yx_pay_gate_activity.xml的文件指定.
 * 
 */
public class PayGateActivity extends Activity {

	// 支付代理实例
	private static YXPayDelegate sPayDelegate;

	// 支付请求使用的access token
	private String mAccessToken;

	// 依靠Annotation标注的控件容器
	@YXViewID("yx_pay_gate_main_container")
	private LinearLayout mMainContainer;
	@YXViewID("yx_pay_gate_bt_back")
	private View mBack;
	@YXViewID("yx_pay_gate_listview")
	private ListView mPayToolListView;
	@YXViewID("yx_pay_lottery_container")
	private View mLotteryContainer;
	@YXViewID("yx_pay_lottery_listview")
	private ListView mLotteryListView;
	@YXViewID("yx_pay_gate_game_name")
	private TextView mGameNameView;
	@YXViewID("yx_pay_gate_good_name")
	private TextView mGoodNameView;
	@YXViewID("yx_pay_gate_good_detail")
	private TextView mGoodDetailView;
	@YXViewID("yx_pay_gate_good_price")
	private TextView mGoodPriceView;
	@YXViewID("yx_pay_gate_good_image")
	private ImageView mGoodImage;

	// net work and pay
	private YXPayGoods mGoods;
	/**
	 * This request manager is also handed to each pay tool built in pay(), and onDestroy cancels
	 * everything pending on it.
	 */
	private YXPayRequest mYXPayRequest;
	/**
	 * Stays null until a pay type is tapped and the factory returns a tool.
	 */
	private YXAbsPayTool mPayTool;

	/**
	 * 注册支付监听器
	 */
	public static void registerPayDelegate(YXPayDelegate delegate) {
		sPayDelegate = delegate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(YXResUtil.getLayoutIdByName(this, "yx_pay_gate_activity"));
		// Binds the @YXViewID fields to views of the layout just set; mBack is used on the next
		// line, so this call must come after setContentView and before that use.
		YXResUtil.inflateView(this);
		mBack.setOnClickListener(mBackListener);

		// 初始化网络请求方法
		mYXPayRequest = new YXPayRequestManager();

		// 获取支付渠道url
		String gateUrl = getIntent().getStringExtra("yxtradeGateUrl");
		// Kept only to pass to the pay tool in pay().
		mAccessToken = getIntent().getStringExtra("yxtrade_access_token");
		YXPayLogger.i(PayGateActivity.class, "GateUrl=" + gateUrl);

		// 初始化交易界面
		getPayGateDataAndUpdateView(gateUrl);

	}

	/**
	 * 如果点击了系统返回键, 请求取消交易
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (sPayDelegate != null) {
			sPayDelegate.onTradeComplete(YXPayResultCode.USER_CANCEL);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels outstanding requests on the manager that was shared with the pay tool, so no
		// callback arrives after the screen is gone.
		mYXPayRequest.cancelAll();
	}

	/**
	 * 把onActivityResult转给支付工具
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results that carry an Intent are forwarded to the pay tool created in pay().
		if (data != null) {
			mPayTool.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * 跳转到支付失败界面
	 */
	private void startPayFailedActivity() {
		Intent intent = new Intent(getApplicationContext(), PayFailedActivity.class);
		// The delegate is handed over before the failure page starts, so that page can still
		// report NORMAL_ERROR on back; finish() removes this screen so back does not return here.
		PayFailedActivity.registerPayDelegate(sPayDelegate);
		startActivity(intent);
		finish();
	}

	/**
	 * 获取payGate信息, 并更新到界面
	 */
	private void getPayGateDataAndUpdateView(String gateUrl) {

		// Shown in onPreRequest and dismissed first thing in callback, whatever the result.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍后...");

		// 请求payGate信息
		mYXPayRequest.getPayGateInfo(gateUrl, new YXGameRequestListener<Object[]>() {
			@Override
			public void onPreRequest() {
				progressDialog.show();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void callback(int code, final Object... args) {
				// 这里不管成功与否, 都要关闭弹出框
				progressDialog.dismiss();

				// The code argument is not checked; only a null args array takes the error path,
				// which reports NORMAL_ERROR and closes.
				if (args != null) {
					// 分别依次为商品信息, 支付渠道列表, 乐券信息
					updateGoodView((YXPayGoods) args[0]);
					updatePayTypeView((List<YXPayType>) args[1]);
					updatePayLottery((List<YXPayLottery>) args[2]);
				} else {
					// 如果解析出现问题, return resultCode为-1
					SDKLogger.e(PayGateActivity.class, "解析UI信息出错");
					if (sPayDelegate != null) {
						sPayDelegate.onTradeComplete(YXPayResultCode.NORMAL_ERROR);
					}
					finish();
				}
			}
		});
	}

	private void updateGoodView(YXPayGoods goods) {
		// Kept so the pay tool gets the goods and the success path can read the trade serial id.
		mGoods = goods;
		mGameNameView.setText(goods.getGameName());
		mGoodNameView.setText(goods.getGoodsdesc());
		// For example, coinPerYuan 10 with goodsdesc4Coin "金币" gives "(兑换比率：1元=10金币)".
		mGoodDetailView.setText(String.format("(兑换比率：1元=%s%s)", goods.getCoinPerYuan(), goods.getGoodsdesc4Coin()));
		// An amount of "6" is shown as "￥6元".
		mGoodPriceView.setText(String.format("￥%s元", goods.getGoodsAmount()));
		YXResUtil.loadPhoto(goods.getBigIcon(), mGoodImage);
	}

	private void updatePayTypeView(List<YXPayType> payTypes) {
		mPayToolListView.setAdapter(new PayTypeAdapter(PayGateActivity.this, payTypes));
		mPayToolListView.setOnItemClickListener(mItemlistener);
	}

	/**
	 * 如果没有乐券信息就把相关视图隐藏掉
	 */
	private void updatePayLottery(List<YXPayLottery> lotteries) {
		// A null list and an empty list both hide the lottery section.
		if (lotteries != null && lotteries.size() != 0) {
			// 如果有乐券信息就更新界面, 并显示相关视图
			mLotteryContainer.setVisibility(View.VISIBLE);
			mLotteryListView.setAdapter(new YXPayLotteryAdapter(PayGateActivity.this, lotteries));
		} else {
			// 如果没有乐券信息就把相关视图隐藏掉
			mLotteryContainer.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener mBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same outcome as the back key: the screen closes and USER_CANCEL is reported if a
			// delegate is set.
			PayGateActivity.this.finish();
			if (sPayDelegate != null) {
				sPayDelegate.onTradeComplete(YXPayResultCode.USER_CANCEL);
			}
		}
	};

	private AdapterView.OnItemClickListener mItemlistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// PayTypeAdapter.getItem returns null for a position past the end of the list, so the
			// null check below is needed.
			YXPayType payType = (YXPayType) parent.getAdapter().getItem(position);
			// A missing item or an empty pay URL sends the user to the failure page instead of
			// building a pay tool.
			if (payType != null && !TextUtils.isEmpty(payType.getUrl())) {
				pay(payType);
			} else {
				// 支付url为空时跳转到支付失败界面
				SDKLogger.e(PayGateActivity.class, "创建支付工具订单的url竟然为空");
				startPayFailedActivity();
			}

		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only PAY_RESULT is handled; any other message is ignored and the screen stays open.
			case YXAbsPayTool.PAY_RESULT:
				if (sPayDelegate == null) {
					finish();
					return;
				}

				// Success codes from both the Alipay tool and the generic result codes count as
				// success. With goods loaded, YXPayUtil.onPaySuccess receives the trade serial id;
				// without goods, SUCCESS is reported directly.
				if (msg.arg1 == YXAliPayTool.CHECK_SIGN_SUCCESS || msg.arg1 == YXPayResultCode.SUCCESS) {
					if (mGoods != null) {
						// 支付成功
						SDKLogger.d(PayGateActivity.class, "pay success");
						YXPayUtil.onPaySuccess(PayGateActivity.this, sPayDelegate, mGoods.getTradeSerialid());
					} else {
						sPayDelegate.onTradeComplete(YXPayResultCode.SUCCESS);
					}
				} else if (msg.arg1 == YXAliPayTool.USER_CANCEL || msg.arg1 == YXPayResultCode.USER_CANCEL) {
					// 用户取消支付
					sPayDelegate.onTradeComplete(YXPayResultCode.USER_CANCEL);
				} else if (msg.arg1 == YXPayResultCode.FAIL_TO_ACTIVITY) {
					// 支付失败, 跳转到支付失败界面
					startPayFailedActivity();
				} else {
					// Any arg1 that matches none of the cases above is reported as NORMAL_ERROR.
					sPayDelegate.onTradeComplete(YXPayResultCode.NORMAL_ERROR);
				}
				// Cleared so onBackPressed and later messages find no delegate and report nothing
				// more. In the FAIL_TO_ACTIVITY case, PayFailedActivity was already given the
				// delegate before this line runs.
				sPayDelegate = null;
				finish();
				break;
			}
		}
	};

	/**
	 * 选择支付方式
	 */
	private void pay(YXPayType type) {

		// 创建一个支付工具供交易使用
		mPayTool = YXPayToolFactory.createPayTool(type, mHandler, mAccessToken, mGoods, mYXPayRequest, sPayDelegate);
		// The factory returns null for a pay type it cannot handle.
		if (mPayTool == null) {
			SDKLogger.e(PayGateActivity.class, "不支持的支付方式");
			startPayFailedActivity();
		} else {
			// 利用支付工具进行支付
			mPayTool.startPay(PayGateActivity.this, type);
		}
	}

}
