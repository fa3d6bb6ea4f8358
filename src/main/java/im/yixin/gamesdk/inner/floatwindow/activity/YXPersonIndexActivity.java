/*
 * Renders the player's home panel in the floating window: avatar and nick, a row of up to nine
 * friend avatars and a gift reminder dot, plus entry points to settings, the friend list and the
 * gift center. Every resume reads the current account and runs updateUI, which closes the floating
 * window when no account is present; account-change notifications repeat that on the UI thread.
 * Friend data can arrive twice: the value fetchGameFriends returns is drawn at once, and a
 * successful callback replaces mGameFriends and redraws. Destroying the activity reports the
 * component closed to the helper.
 */
package im.yixin.gamesdk.inner.floatwindow.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameStatusCode;
import im.yixin.gamesdk.authorization.YXAccountListener;
import im.yixin.gamesdk.authorization.YXLoginManager;
import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowHelper;
import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowIntents;
import im.yixin.gamesdk.inner.support.activityproxy.ComponentInfo;
import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.gamesdk.inner.support.widget.YXViewID;
import im.yixin.gamesdk.meta.GameAccount;
import im.yixin.gamesdk.util.YXResUtil;

import java.util.List;

/**
 * 玩家首页
 */
@ComponentInfo(alias = "person_index_activity", componentName = "float_windows")
public class YXPersonIndexActivity extends YXFloatWindowBaseActivity implements
        View.OnClickListener, YXAccountListener {

    @YXViewID(value = "yx_game_sdk_user_name")
    private TextView mUserName;

    @YXViewID(value = "yx_game_sdk_friend_list")
    private LinearLayout mFriendListView;

    @YXViewID(value = "yx_game_sdk_avatar")
    private ImageView mUserAvatar;

    @YXViewID(value = "gift_center")
    private View mGiftCenter;

    @YXViewID(value = "hot_activity")
    private ViewGroup mHotActivity;

    @YXViewID(value = "yx_game_sdk_friend_label")
    private TextView mFriendLabel;

    @YXViewID(value = "yx_game_sdk_gift_reminder")
    private ImageView mGiftReminder;

    private List<GameAccount> mGameFriends;
    private GameAccount mGameAccount;

    @Override
    public String getLayoutRes() {
        return "yx_game_sdk_person_index";
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    protected void findViews(Activity activity) {
        super.findViews(activity);
        mUserAvatar.setOnClickListener(this);
        mGiftCenter.setOnClickListener(this);
        mFriendListView.setOnClickListener(this);
        ((View) mFriendListView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YXFloatWindowIntents.openFriendListActivity(getContext(), hasGameFriends());
                trackEvent("game_SDK_FriendsClicks");
            }
        });

        mHotActivity.setOnClickListener(this);
    }

    @Override
    protected boolean playEnterAnimation() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account is read again on every resume, so changes made while another screen was in
        // front are picked up.
        mGameAccount = YXLoginManager.get().getAccount(this);
        updateUI();
    }

    private void updateGiftNotify() {
        // INVISIBLE rather than GONE keeps the dot's space, so the layout does not shift when it
        // toggles.
        mGiftReminder.setVisibility(YXPref.isGiftNeedReminder() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == mUserAvatar) {
            YXFloatWindowIntents.launchComponentActivity(getContext(), "float_windows", "float_window_setting_activity");
            trackEvent("game_SDK_SettingClicks");
        } else if (v == mFriendListView) {
            YXFloatWindowIntents.openFriendListActivity(getContext(), hasGameFriends());
            trackEvent("game_SDK_FriendsClicks");
        } else if (v == mGiftCenter) {
            // The newest gift time tag is stored as the current one before the dot is refreshed,
            // so the reminder state is updated before the gift center opens.
            YXPref.setGiftTimeTagCurrent(YXPref.getGiftTimeTagNewest());
            updateGiftNotify();
            YXFloatWindowIntents.launchComponentActivity(getContext(), "float_windows", "gift_center_activity");
            trackEvent("game_SDK_GiftClicks");
        } else if (v == mHotActivity) {
            // Only tracks the tap; no screen is opened.
            trackEvent("game_SDK_ActivityClicks");

        }
    }

    private boolean hasGameFriends() {
        // Null and an empty list both count as having no friends.
        return mGameFriends != null && mGameFriends.size() != 0;
    }

    private void updateGameFriends() {
        mFriendLabel.setVisibility(hasGameFriends() ? View.VISIBLE : View.INVISIBLE);

        if (hasGameFriends()) {
            // The label shows the full count even though at most nine avatars fit; with 12 friends
            // it reads 12 while slots 0 to 8 show the first nine.
            mFriendLabel.setText(String.format("有%d个好友在玩", mGameFriends.size()));
            int friendSize = mGameFriends.size();
            ensureFriendViews();
            for (int i = 0; i < mFriendListView.getChildCount(); i++) {
                ImageView iv = (ImageView) mFriendListView.getChildAt(i);
                GameAccount account = null;
                // Slots past the end of the list are hidden; with 3 friends, slots 0 to 2 show
                // avatars and 3 to 8 are invisible.
                if (i < friendSize) {
                    account = mGameFriends.get(i);
                }
                if (account == null) {
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    iv.setVisibility(View.VISIBLE);
                    YXResUtil.loadCirclePhoto(account.getIcon(), iv, YXResUtil.getDrawableIdByName(getContext(), "yx_game_sdk_avatar_default"));
                }
            }
        } else {
            // The row is rebuilt only when it does not already hold exactly one child, so repeated
            // refreshes without friends keep the existing invite text.
            if (mFriendListView.getChildCount() != 1) {
                mFriendListView.removeAllViews();
                TextView textView = new TextView(getContext());
                textView.setText("邀请好友一起来玩");
                mFriendListView.addView(textView);
            }
        }
    }

    private void ensureFriendViews() {
        int size = 9;
        // The nine slots are rebuilt only when the child count differs, such as when the single
        // invite text is present; otherwise the existing ImageViews are reused. Each slot gets
        // weight 1 and 10-pixel side margins and stays invisible until updateGameFriends fills it.
        if (mFriendListView.getChildCount() != size) {
            mFriendListView.removeAllViews();
            int margin = 10;
            for (int i = 0; i < size; i++) {
                ImageView iv = new ImageView(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;
                iv.setVisibility(View.INVISIBLE);
                mFriendListView.addView(iv, layoutParams);
            }
        }
    }


    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        YXFloatWindowHelper.get().onCloseFloatWindowComponent();
    }

    @Override
    public void onAccountChangeListener(GameAccount account) {
        mGameAccount = account;
        // The listener may be called off the UI thread, and updateUI touches views, so the redraw
        // is posted to the UI thread.
        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    private void updateUI() {
        if (mGameAccount != null) {
            YXResUtil.loadCirclePhoto(mGameAccount.getIcon(), mUserAvatar, YXResUtil.getDrawableIdByName(getContext(), "yx_game_sdk_avatar_default"));
            mUserName.setText(mGameAccount.getNick());
            // The returned list is drawn at once by updateGameFriends below; a successful callback
            // later swaps in its result and redraws, while a failed one leaves the returned value
            // in place.
            mGameFriends = mDataManager.fetchGameFriends(new YXGameCallbackListener<List<GameAccount>>() {
                @Override
                public void callback(int code, List<GameAccount> result) {
                    if (code == YXGameStatusCode.SUCCESS) {
                        mGameFriends = result;
                        updateGameFriends();
                    }
                }
            });
            updateGameFriends();
            updateGiftNotify();
        } else {
            closeFloatWindow();
        }
    }
}
