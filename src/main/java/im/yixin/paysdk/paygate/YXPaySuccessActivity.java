/*
 * Shows the outcome of a finished payment. It takes a trade serial id from the launching intent,
 * polls the pay request manager for the result, and then fills in the transaction detail and a
 * list of lottery prizes. Polling runs through startQuery, whose callback does one of three
 * things: it finishes the screen, reposts itself after 500 ms while the result is not ready, or
 * hands the result to updateViews. The inner ViewHolder binds one inflated row per prize. When the
 * screen is destroyed, pending queries are cancelled and a statically registered delegate is told
 * the trade completed.
 */
package im.yixin.paysdk.paygate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.yixin.gamesdk.api.YXGameRequestListener;
import im.yixin.gamesdk.inner.support.activityproxy.ComponentInfo;
import im.yixin.gamesdk.inner.support.activityproxy.YXSimpleActivity;
import im.yixin.gamesdk.inner.support.infra.Handlers;
import im.yixin.gamesdk.inner.support.widget.YXViewHolder;
import im.yixin.gamesdk.inner.support.widget.YXViewID;
import im.yixin.gamesdk.util.YXResUtil;
import im.yixin.gamesdk.util.YXUtils;
import im.yixin.paysdk.YXPayDelegate;
import im.yixin.paysdk.YXPayResultCode;
import im.yixin.paysdk.paygate.meta.YXPayResult;
import im.yixin.paysdk.paygate.req.YXPayRequest;
import im.yixin.paysdk.paygate.req.YXPayRequestManager;

import java.util.List;

@ComponentInfo(alias = "pay_success", componentName = "yx_pay")
public class YXPaySuccessActivity extends YXSimpleActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance rather than owned by one screen;
     * registerPayDelegate replaces it and onDestroy reads it.
     */
    private static YXPayDelegate sPayDelegate = null;

    /**
     * Retries allowed after the first not-ready answer, so at most four queries run in total; see
     * the counter check in startQuery.
     */
    private static final int MAX_RETRY_TIMES = 3;

    @YXViewID("yx_pay_gate_transaction_detail")
    private LinearLayout mTransactionDetailView;

    @YXViewID("yx_pay_gate_transaction_name")
    private TextView mTransactionName;
    @YXViewID("yx_pay_gate_transaction_amount")
    private TextView mTransactionAmount;
    @YXViewID("yx_pay_gate_transaction_time")
    private TextView mTransactionTime;

    @YXViewID("yx_pay_gate_lottery_result")
    private LinearLayout mLotteryResultContainer;
    @YXViewID("yx_pay_gate_lottery_result_list")
    private LinearLayout mLotteryResultListView;

    @YXViewID("yx_pay_gate_service_call")
    private TextView mServiceCall;

    @YXViewID("yx_pay_loading_progress")
    private ProgressBar mProgressBar;

    /**
     * Read from the intent extra yxTradeSerialid; an empty value closes the screen before any
     * query starts.
     */
    private String mTradeSerialid = null;
    /**
     * Created only when a serial id is present, so it stays null if onCreate finished early;
     * onDestroy checks for that.
     */
    private YXPayRequest mYXPayRequest;

    //请求重试次数
    private int mRetryCount = 0;

    /**
     * The delegate is read at destroy time, so it must be registered before then for the
     * completion callback to fire; passing null turns the callback off.
     */
    public static void registerPayDelegate(YXPayDelegate delegate) {
        sPayDelegate = delegate;
    }

    @Override
    public String getLayoutRes() {
        return "yx_pay_gate_success";
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // Locks the host activity to portrait while this screen runs.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mTradeSerialid = activity.getIntent().getStringExtra("yxTradeSerialid");
        if (TextUtils.isEmpty(mTradeSerialid)) {
            finish();
        } else {
            mYXPayRequest = new YXPayRequestManager();
            startQuery();
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        // Cancels outstanding result queries through the request manager; skipped when no query
        // was ever started.
        if (mYXPayRequest != null) {
            mYXPayRequest.cancelAll();
        }
        // The delegate receives SUCCESS on every destroy, whichever branch ended the screen,
        // including an early finish for a missing serial id.
        if (sPayDelegate != null) {
            sPayDelegate.onTradeComplete(YXPayResultCode.SUCCESS);
        }
    }

    @Override
    protected void findViews(Activity activity) {
        super.findViews(activity);
        // onClick reacts only to this view, which starts a phone call through dialService.
        mServiceCall.setOnClickListener(this);
    }

    private void startQuery() {
        // Guards the delayed retry: a runnable posted before the activity closed can still fire,
        // and this return stops a query for a screen that is gone.
        if (getContext() == null || getContext().isFinishing()) {
            return;
        }
        YXGameRequestListener<YXPayResult> listener = new YXGameRequestListener<YXPayResult>() {
            @Override
            public void onPreRequest() {
                // Hides both result sections and shows the spinner while a query is in flight,
                // including on each retry.
                updateProgressView(true);
            }

            @Override
            public void callback(int status, YXPayResult result) {
                // Callbacks that arrive after the activity has died are dropped without touching
                // any views.
                if (activityIsAlive()) {
                    // Three outcomes. FAIL closes the screen. A not-ready answer (LOTTERY_NO_END,
                    // or a null result with any status other than NORMAL_ERROR) schedules a retry.
                    // Everything else renders, including NORMAL_ERROR with a null result.
                    if (status == YXPayResultCode.FAIL) {
                        finish();
                    } else if (status != YXPayResultCode.NORMAL_ERROR && (status == YXPayResultCode.LOTTERY_NO_END || result == null)) {
                        // result not ready yet: retry after a short delay
                        if (mRetryCount++ == MAX_RETRY_TIMES) {
                            // The post-increment compares the old value: counts 0, 1 and 2 retry,
                            // and the fourth not-ready answer sees 3 and finishes.
                            finish();
                        } else {
                            // Reposts on the shared handler, spacing successive queries 500 ms
                            // apart instead of querying again at once.
                            Handlers.sharedHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startQuery();
                                }
                            }, 500);
                        }
                    } else {
                        // Order matters: both sections are made visible first, and updateViews
                        // then hides whichever one has no data.
                        updateProgressView(false);
                        updateViews(result);
                    }
                }
            }
        };
        // Every attempt, including each retry, sends the same serial id with a fresh listener.
        mYXPayRequest.getPayResult(mTradeSerialid, listener);
    }

    /**
     * true shows only the progress bar; false hides it and shows both sections, leaving their
     * contents to updateViews.
     */
    private void updateProgressView(boolean query) {
        if (query) {
            mProgressBar.setVisibility(View.VISIBLE);
            mLotteryResultContainer.setVisibility(View.GONE);
            mTransactionDetailView.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mLotteryResultContainer.setVisibility(View.VISIBLE);
            mTransactionDetailView.setVisibility(View.VISIBLE);
        }
    }

    private void updateViews(YXPayResult result) {
        // A failed query (-1) has no result; both sections are then hidden.
        updateLotteryResult(result == null ? null : result.getLotteryResults());
        updateTransactionDetail(result == null ? null : result.getTransactionDetail());
    }

    /**
     * A null detail hides the section; otherwise each line is a fixed label followed by the server
     * value, so a null field prints as the text null.
     */
    public void updateTransactionDetail(YXPayResult.TransactionDetail detail) {
        if (detail == null) {
            mTransactionDetailView.setVisibility(View.GONE);
        } else {
            mTransactionName.setText(String.format("交易名称: %s", detail.getName()));
            mTransactionAmount.setText(String.format("交易金额: %s", detail.getAmount()));
            mTransactionTime.setText(String.format("交易时间: %s", detail.getTime()));
        }
    }

    private void updateLotteryResult(List<YXPayResult.LotteryResult> results) {
        // An empty list is treated like null, so the container never shows with no rows.
        if (results == null || results.size() == 0) {
            mLotteryResultContainer.setVisibility(View.GONE);
        } else {
            addLotteryResultViews(results);
        }
    }

    private void addLotteryResultViews(List<YXPayResult.LotteryResult> results) {
        // Clears earlier rows so a repeated render does not append duplicates.
        mLotteryResultListView.removeAllViews();
        int size = results.size();
        for (int i = 0; i < size; i++) {
            View itemView = YXResUtil.inflateView(getContext(), "yx_pay_gate_lottery_result_item");
            ViewHolder holder = new ViewHolder(itemView);
            mLotteryResultListView.addView(itemView);
            // The row is added before it is bound; position and total let the row decide its
            // header image and divider.
            holder.bind(i, size, results.get(i));
        }
    }


    /**
     * Holds the annotated views of one prize row and fills them from a LotteryResult.
     */
    class ViewHolder extends YXViewHolder<YXPayResult.LotteryResult> {

        @YXViewID("yx_pay_gate_ajmd")
        private ImageView mAJMD;

        @YXViewID("yx_pay_gate_lottery_name")
        private TextView mName;

        @YXViewID("yx_pay_gate_lottery_desc")
        private TextView mDesc;

        @YXViewID("yx_pay_gate_copy_button")
        private Button mCopy;

        @YXViewID("yx_pay_gate_lottery_bottom_line")
        private View mBottomLine;

        public ViewHolder(View root) {
            super(root);
        }

        @Override
        public void bind(int position, int count, final YXPayResult.LotteryResult lotteryResult) {
            // The image appears only on the first row, at position 0.
            mAJMD.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            mName.setText(String.format("恭喜您！获得%s", lotteryResult.getTitle()));

            String text;
            // Gift codes show the code through the %s placeholder; other prizes use a fixed
            // message with no placeholder, and String.format ignores the surplus content argument.
            if (lotteryResult.isGiftCode()) {
                text = "礼品兑换码: %s";
            } else {
                text = "领取方式：请前往游戏中心-我的活动填写收货地址，我们将尽快为你发货";
            }
            mDesc.setText(String.format(text, lotteryResult.getContent()));

            mCopy.setVisibility(lotteryResult.isGiftCode() ? View.VISIBLE : View.GONE);
            // Only gift-code rows get the copy listener, which copies the prize content to the
            // clipboard using the outer activity's context.
            if (lotteryResult.isGiftCode()) {
                mCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YXUtils.copyToClipboard(YXPaySuccessActivity.this.getContext(), lotteryResult.getContent());
                    }
                });
            }

            // With three prizes, count - 1 is 2, so rows 0 and 1 show the divider and row 2 hides
            // it.
            boolean lastItem = position == (count - 1);
            mBottomLine.setVisibility(lastItem ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the service-call view is wired to this listener, so any other view is ignored.
        if (v == mServiceCall) {
            dialService();
        }
    }

    private void dialService() {
        // ACTION_CALL places the call directly instead of opening the dialer; Android permits that
        // only when the app holds the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:400-000-0000"));
        getContext().startActivity(intent);
    }
}
