/*
 * Shows one gift passed in the launching intent and drives its single action button from the
 * gift's numeric status. onCreate reads the gift and finishes the activity when it is absent.
 * onStart and each successful action redraw the views through updateViews, which also attaches a
 * fresh click listener. The listener reads the status at click time, so local changes to the
 * shared mGift (shared flag, code, status) change what the next click does without reloading. A
 * click either shows an existing code, shares to unlock the gift, or requests a code through the
 * helper.
 */
package im.yixin.gamesdk.inner.floatwindow.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameStatusCode;
import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowHelper;
import im.yixin.gamesdk.inner.floatwindow.meta.Gift;
import im.yixin.gamesdk.inner.support.activityproxy.ComponentInfo;
import im.yixin.gamesdk.inner.support.widget.EasyProgressDialog;
import im.yixin.gamesdk.inner.support.widget.YXViewID;
import im.yixin.gamesdk.meta.AppMessage;
import im.yixin.gamesdk.util.YXMetaInfo;
import im.yixin.gamesdk.util.YXResUtil;
import im.yixin.gamesdk.util.YXTimeUtil;

@ComponentInfo(alias = "gift_detail_activity", componentName = "float_windows")
public class YXGiftDetailActivity extends YXFloatWindowBaseActivity {
    @YXViewID(value = "yx_game_sdk_gift_name")
    private TextView mGiftName;
    @YXViewID(value = "yx_game_sdk_gift_expire_time")
    private TextView mExpireTime;
    @YXViewID(value = "yx_game_sdk_gift_desc")
    private TextView mGiftDesc;
    @YXViewID(value = "yx_game_sdk_gift_gain_condition")
    private TextView mGainCondition;

    @YXViewID(value = "yx_game_sdk_button_gain")
    private Button mGiftGain;

    @YXViewID(value = "yx_game_sdk_ic_gift")
    private ImageView mGiftIcon;

    private EasyProgressDialog mEasyProgressDialog;

    private Gift mGift;

    @Override
    public String getLayoutRes() {
        return "yx_game_sdk_float_gift_detail";
    }

    @Override
    public String getTitle() {
        return "礼包中心";
    }

    @Override
    protected void findViews(Activity activity) {
        super.findViews(activity);
        // Lets the description and condition text scroll inside their boxes; done after the base
        // lookup so the annotated view fields are used only once it has run.
        mGiftDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
        mGainCondition.setMovementMethod(ScrollingMovementMethod.getInstance());
    }


    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Without a gift extra the activity finishes before the base onCreate runs, so no views
        // are set up and the progress dialog is never created; the rest of the class assumes mGift
        // is non-null.
        if (!processIntent(activity)) {
            activity.finish();
        } else {
            super.onCreate(activity, savedInstanceState);
            mEasyProgressDialog = new EasyProgressDialog(getContext());
        }
    }

    private boolean processIntent(Activity activity) {
        Intent intent = activity.getIntent();
        // A missing extra yields null, which processIntent reports as false.
        mGift = (Gift) intent.getSerializableExtra("gift");
        return mGift != null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws on every start so the screen reflects the current mGift, including changes made
        // by earlier clicks.
        updateViews();
    }

    private void updateViews() {
        mGiftIcon.setImageResource(YXResUtil.getDrawableIdByName(getContext(), mGift.getGiftIcon()));
        mGiftName.setText(mGift.getName());
        mExpireTime.setText(String.format("截止时间:%s", YXTimeUtil.format(mGift.getEndTime())));
        mGiftDesc.setText(mGift.getDetail());
        mGainCondition.setText(mGift.getReceiveMethod());

        int status = mGift.getStatus();
        // The button is reset to enabled and unselected first because updateViews runs repeatedly
        // and an earlier status may have disabled or selected it; a status outside 1 to 4 keeps
        // this reset state and whatever text the button already had.
        mGiftGain.setSelected(false);
        mGiftGain.setEnabled(true);
        switch (status) {
            // Statuses 1 and 4 disable the button with a final label, 2 selects it to offer the
            // existing code, and 3 offers claiming, or sharing first when the gift is type 2 and
            // not yet shared. Example: status 3, type 2 and hasShared false gives the share label;
            // after a successful share the same status gives the claim label.
            case 1:
                mGiftGain.setEnabled(false);
                mGiftGain.setText("已领完");
                break;
            case 2:
                mGiftGain.setSelected(true);
                mGiftGain.setText("查看礼包码");
                break;
            case 3:
                if (mGift.getType().intValue() == 2 && !mGift.hasShared()) {
                    mGiftGain.setText("分享好友");
                } else {
                    mGiftGain.setText("领取");
                }
                break;
            case 4:
                mGiftGain.setEnabled(false);
                mGiftGain.setText("已过期");
                break;
        }

        // A new listener replaces the old one on each redraw; it keeps no state of its own and
        // reads mGift when clicked.
        mGiftGain.setOnClickListener(new GiftActionListener());
    }


    private class GiftActionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only statuses 2 and 3 act here; 1 and 4 leave the button disabled, and any other
            // value does nothing.
            int status = mGift.getStatus();
            switch (status) {
                case 2:
                    YXFloatWindowHelper.get().showGiftCodeDialog(getContext(), mGift.getCode(), false);
                    trackEvent("game_SDK_GiftClicks_Query");
                    break;
                case 3:
                    if (mGift.getType().intValue() == 2 && !mGift.hasShared()) {
                        // The progress dialog stays up until the share callback dismisses it,
                        // whatever the outcome.
                        mEasyProgressDialog.show();
                        String gameName = YXResUtil.getAppName(getContext());
                        AppMessage appMessage = new AppMessage();
                        appMessage.setTitle(String.format("下载[%s]，领取易信专属礼包", gameName));
                        appMessage.setDesc(String.format("我刚刚在[%s]领取了游戏礼包，你们也来试试吧", gameName));
                        mDataManager.shareGiftToCircle(YXMetaInfo.giftMessage(gameName), mGift, new YXGameCallbackListener<Boolean>() {
                            @Override
                            public void callback(int resultCode, Boolean result) {
                                mEasyProgressDialog.dismiss();
                                // A successful share only sets the local shared flag while the
                                // status stays 3, so the redraw switches the label to claim and
                                // the next click takes the fetch branch.
                                if (result) {
                                    mGift.setShared(true);
                                    updateViews();
                                    Toast.makeText(getContext(), "解锁成功，礼包已分享至朋友圈", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), "解锁失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // The event is tracked when the request is sent, before its result is
                        // known.
                        trackEvent("game_SDK_GiftClicks_Share");
                    } else {
                        YXFloatWindowHelper.get().getGiftCodeDialog(getContext(), mGift, new YXGameCallbackListener<String>() {
                            @Override
                            public void callback(int resultCode, String code) {
                                // Only resultCode 0 with a non-empty code counts as success. The gift
                                // is moved to status 2 locally, so the redraw and later clicks
                                // show the code.
                                if (resultCode == YXGameStatusCode.SUCCESS && !TextUtils.isEmpty(code)) {
                                    mGift.setCode(code);
                                    mGift.setStatus(2);
                                    updateViews();
                                    YXFloatWindowHelper.get().showGiftCodeDialog(getContext(), code, true);
                                } else {
                                    Toast.makeText(getContext(), "获取礼包失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        trackEvent("game_SDK_GiftClicks_Fetch");
                    }
                    break;
            }
        }
    }

}
