package im.yixin.gamesdk.inner.floatwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameStatusCode;
import im.yixin.gamesdk.authorization.YXAccountListener;
import im.yixin.gamesdk.authorization.YXLoginManager;
import im.yixin.gamesdk.inner.floatwindow.meta.Gift;
import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.gamesdk.inner.support.db.YXSdkDB;
import im.yixin.gamesdk.meta.GameAccount;
import im.yixin.gamesdk.util.YXUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the state that every bubble shares: one YXFloatView per activity, the shared position, the
 * touch state, the hidden state while a float window page is open and the "never show" state the
 * settings page sets. It also holds the data manager the pages share and the gift code dialogs.
 */
public class YXFloatWindowHelper implements YXAccountListener {

    private static final int CAPTCHA_WIDTH = 200;
    private static final int CAPTCHA_HEIGHT = 80;

    private static YXFloatWindowHelper sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<Activity, YXFloatView> mFloatViews = new WeakHashMap<Activity, YXFloatView>();
    private YXFloatWindowDataManager mDataManager;
    private final int[] mPosition = new int[2];
    private boolean mInTouch;
    private boolean mHidden;
    private boolean mNeverShow;

    /**
     * Each new instance replaces the one returned by get(). YXLoginManager and YXSdkDB must exist.
     */
    public YXFloatWindowHelper() {
        sInstance = this;
        mDataManager = new YXFloatWindowDataManager();
        YXPref.getFloatWindowPosition(mPosition);
        YXLoginManager.get().getAccount(this);
    }

    public static YXFloatWindowHelper get() {
        return sInstance;
    }

    public YXFloatWindowDataManager getDataManager() {
        return mDataManager;
    }

    /**
     * Puts the bubble on the activity's content, once per activity. A tap opens the person index.
     */
    public void showBubble(Activity activity) {
        YXFloatView view = mFloatViews.get(activity);
        if (view == null) {
            view = new YXFloatView(activity);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHidden = true;
                    syncBubbles();
                    YXFloatWindowIntents.launchComponentActivity(v.getContext(), "float_windows", "person_index_activity");
                    YXSdkDB.get().addStatisticsEvent(YXFloatWindowEvent.VISIT);
                }
            });
            view.attach((ViewGroup) activity.findViewById(android.R.id.content));
            mFloatViews.put(activity, view);
        }
        view.sync();
    }

    public void destroyBubble(Activity activity) {
        YXFloatView view = mFloatViews.remove(activity);
        if (view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(view);
            if (view.getParent() != null) {
                view.detach((ViewGroup) view.getParent());
            }
        }
    }

    /**
     * Drops the signed-out account's cached friends and gifts and its hidden and "never show"
     * states.
     */
    public void logout() {
        mDataManager.reset();
        mDataManager = new YXFloatWindowDataManager();
        mHidden = false;
        mNeverShow = false;
        syncBubbles();
    }

    public int[] getPosition() {
        return mPosition;
    }

    public boolean isPositionChanged(int x, int y) {
        return mPosition[0] != x || mPosition[1] != y;
    }

    public boolean isInTouch() {
        return mInTouch;
    }

    public void touch() {
        mInTouch = true;
    }

    /**
     * The touch has ended where the bubble settled: that becomes the saved position every bubble
     * takes.
     */
    public void idle(int x, int y) {
        mInTouch = false;
        mPosition[0] = x;
        mPosition[1] = y;
        YXPref.setFloatWindowPosition(x, y);
        syncBubbles();
    }

    public boolean isIdle() {
        return !mInTouch;
    }

    public boolean shouldHideOrNeverShow() {
        return mHidden || mNeverShow;
    }

    public void setNeverShow(boolean neverShow) {
        mNeverShow = neverShow;
        syncBubbles();
    }

    public void updateGiftReminder() {
        syncBubbles();
    }

    public void onCloseFloatWindowComponent() {
        mHidden = false;
        syncBubbles();
    }

    /**
     * A signed-in account gets its gift list, which sets the bubbles' reminder dot.
     */
    @Override
    public void onAccountChangeListener(GameAccount account) {
        if (account != null) {
            mDataManager.fetchGift(null);
        }
        syncBubbles();
    }

    private void syncBubbles() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    syncBubbles();
                }
            });
            return;
        }
        for (YXFloatView view : new ArrayList<YXFloatView>(mFloatViews.values())) {
            view.sync();
        }
    }

    /**
     * Asks for the captcha answer. The callback gets the gift code with 0, or an error code; like
     * every task result it arrives on the main thread.
     */
    public void getGiftCodeDialog(Context context, final Gift gift, final YXGameCallbackListener<String> callback) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final ImageView captchaView = new ImageView(context);
        final EditText answerView = new EditText(context);
        answerView.setHint("请输入图中的验证码");
        layout.addView(captchaView, new LinearLayout.LayoutParams(CAPTCHA_WIDTH, CAPTCHA_HEIGHT));
        layout.addView(answerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A tap on the image asks for another captcha.
        captchaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha(captchaView);
            }
        });

        new AlertDialog.Builder(context)
                .setTitle("领取礼包")
                .setView(layout)
                .setPositiveButton("领取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDataManager.fetchGiftCode(gift.getGiftId(), answerView.getText().toString(), callback);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        YXSdkDB.get().addStatisticsEvent(YXFloatWindowEvent.GIFT_CANCEL);
                    }
                })
                .show();
        loadCaptcha(captchaView);
    }

    private void loadCaptcha(final ImageView captchaView) {
        mDataManager.fetchCaptcha(CAPTCHA_WIDTH, CAPTCHA_HEIGHT, new YXGameCallbackListener<Bitmap>() {
            @Override
            public void callback(int code, Bitmap bitmap) {
                if (code == YXGameStatusCode.SUCCESS && bitmap != null) {
                    captchaView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Shows a gift code with a button that copies it. justFetched tells a new code from a stored
     * one.
     */
    public void showGiftCodeDialog(final Context context, final String code, boolean justFetched) {
        new AlertDialog.Builder(context)
                .setTitle(justFetched ? "领取成功" : "我的礼包码")
                .setMessage("礼包码：" + code)
                .setPositiveButton("复制", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        YXUtils.copyToClipboard(context, code);
                        Toast.makeText(context, "礼包码已复制", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }
}
