/*
 * Shows a float-window friend list in one of two modes, chosen by the launching intent's "action"
 * extra. On each resume, updateViews draws the list from the value the data manager returns at
 * once, and the fetch's success callback later replaces mFriends and redraws. Each row's action
 * icon sends an invite or reminder message. On success the clicked row's tip fades out, or a toast
 * appears if the row is off screen. mAnimationPosition is shared by getView and the animation
 * listener and marks the row whose tip must stay visible through redraws.
 */
package im.yixin.gamesdk.inner.floatwindow.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameStatusCode;
import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowIntents;
import im.yixin.gamesdk.inner.support.activityproxy.ComponentInfo;
import im.yixin.gamesdk.inner.support.widget.EasyProgressDialog;
import im.yixin.gamesdk.inner.support.widget.YXViewID;
import im.yixin.gamesdk.meta.AppMessage;
import im.yixin.gamesdk.meta.GameAccount;
import im.yixin.gamesdk.util.YXMetaInfo;
import im.yixin.gamesdk.util.YXResUtil;
import im.yixin.gamesdk.util.YXTimeUtil;

import java.util.List;

@ComponentInfo(alias = "friend_list_activity", componentName = "float_windows")
public class YXFriendListActivity extends YXFloatWindowListViewActivity implements View.OnClickListener {

    static class ViewHolder {
        @YXViewID("yx_game_sdk_avatar")
        ImageView avatarView;

        @YXViewID("yx_game_sdk_ic_action")
        ImageView actionView;

        @YXViewID("yx_game_sdk_button_action")
        Button buttonActionView;

        @YXViewID("yx_game_sdk_text_line_1")
        TextView textLine1View;

        @YXViewID("yx_game_sdk_text_line_2")
        TextView textLine2View;

        @YXViewID("yx_game_sdk_tip")
        TextView tipView;

    }

    /**
     * Set in processIntent from the intent's "action" extra. Any other value finishes the activity
     * and leaves mMode at 0, so loadFriends matches neither case.
     */
    private static final int MODE_GAME_FRIENDS = 1;
    private static final int MODE_YX_FRIENDS = 2;

    /**
     * Visible only in game-friend mode. A click on it opens the friend list again through
     * YXFloatWindowIntents and records an invite event.
     */
    @YXViewID("yx_game_sdk_invite")
    private Button mInviteButton;

    private EasyProgressDialog mEasyProgressDialog;
    /**
     * Adapter position of the row whose tip is animating, or null. getView keeps that row's tip
     * visible so a redraw mid-animation does not hide it.
     */
    private Integer mAnimationPosition = null;

    private int mMode;
    /**
     * Replaced as a whole by loadFriends and by the fetch callback. A null list makes getCount
     * return 0, so the list shows as empty.
     */
    private List<GameAccount> mFriends;

    /**
     * Only a SUCCESS result replaces the list. On any other code, the list returned synchronously
     * by the fetch call stays on screen.
     */
    private YXGameCallbackListener<List<GameAccount>> mGetFriendsCallback = new YXGameCallbackListener<List<GameAccount>>() {
        @Override
        public void callback(int resultCode, List<GameAccount> friends) {
            if (resultCode == YXGameStatusCode.SUCCESS) {
                mFriends = friends;
                updateListView();
            }
        }
    };

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        processIntent(activity);
        mEasyProgressDialog = new EasyProgressDialog(getContext());
    }

    /**
     * TextUtils.equals treats a missing extra (null) as equal to neither action, so an intent
     * without "action" also finishes the activity.
     */
    private void processIntent(Activity activity) {
        final Intent intent = activity.getIntent();
        String action = intent.getStringExtra("action");
        if (TextUtils.equals(action, Intent.ACTION_INSERT)) {
            this.mMode = MODE_YX_FRIENDS;
        } else if (TextUtils.equals(action, Intent.ACTION_CALL)) {
            this.mMode = MODE_GAME_FRIENDS;
        } else {
            finish();
        }
    }

    private boolean isYxFriendMode() {
        return this.mMode == MODE_YX_FRIENDS;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing false starts a new fetch every time the activity comes back to the foreground,
        // not only the first time.
        updateViews(false);
    }

    /**
     * isCache true only rereads the data manager's stored list. false also starts a fetch whose
     * callback redraws the list again. The updateListView here shows whatever loadFriends returned
     * at once.
     */
    private void updateViews(boolean isCache) {
        mInviteButton.setVisibility(this.mMode == MODE_GAME_FRIENDS ? View.VISIBLE : View.GONE);
        loadFriends(isCache);
        updateListView();
    }

    /**
     * The mode picks the data-manager call. For example, game-friend mode with isCache true calls
     * getFriends(true), and with false calls fetchGameFriends. In any other mode mFriends is left
     * as it was.
     */
    private void loadFriends(boolean isCache) {
        switch (this.mMode) {
            case MODE_GAME_FRIENDS:
                this.mFriends = isCache ? mDataManager.getFriends(true) : mDataManager
                        .fetchGameFriends(this.mGetFriendsCallback);
                break;
            case MODE_YX_FRIENDS:
                this.mFriends = isCache ? mDataManager.getFriends(false) : mDataManager
                        .fetchYXFriends(this.mGetFriendsCallback);
                break;
        }
    }

    @Override
    protected BaseAdapter configAdapter() {
        return new FriendsAdapter();
    }

    @Override
    protected String getEmptyText() {
        return isYxFriendMode() ? "您还没有易信好友:(" : "您还没有游戏好友:(";
    }

    @Override
    public String getLayoutRes() {
        return "yx_game_sdk_float_friend_list";
    }

    @Override
    public String getTitle() {
        return "好友";
    }

    @Override
    protected void findViews(Activity activity) {
        super.findViews(activity);
        // The activity is its own listener, so onClick checks the view's identity against
        // mInviteButton before acting.
        mInviteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mInviteButton) {
            inviteYXFriend();
        }
    }

    private void inviteYXFriend() {
        YXFloatWindowIntents.openFriendListActivity(getContext(), false);
        trackEvent("game_SDK_FriendsClicks_Invite");
    }

    /**
     * The set holds only the alpha animation: the tip fades from opaque to clear over 1200 ms.
     * When the set ends, the listener hides the tip and redraws from the stored list.
     */
    private void tipAnimation(View view) {

        int animationDuration = 1200;
        TranslateAnimation translateAnimation = new TranslateAnimation(0,
                100.0f, 0, 0);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);

        alphaAnimation.setDuration(animationDuration);
        translateAnimation.setDuration(animationDuration);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(alphaAnimation);

        set.setDuration(animationDuration);
        set.setFillEnabled(false);
        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The marker is cleared before updateViews(true), so the redraw it triggers hides
                // this tip like any other.
                synchronized (YXFriendListActivity.this) {
                    mAnimationPosition = null;
                }
                view.setVisibility(View.INVISIBLE);
                updateViews(true);
            }
        });

        view.setAnimation(set);
        set.startNow();
    }

    class FriendsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFriends == null ? 0 : mFriends.size();
        }

        @Override
        public Object getItem(int position) {
            return mFriends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mFriends.get(position).hashCode();
        }

        private View inflateItemView() {
            return YXResUtil.inflateView(getContext(), "yx_game_sdk_float_friend_item");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their holder, so every view state that depends on the row
            // (enabled flag, tip visibility, tag) is set again below for each position.
            if (convertView == null) {
                convertView = inflateItemView();
                holder = new ViewHolder();
                YXResUtil.inflateView(holder, convertView);
                holder.actionView.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            long now = System.currentTimeMillis();
            final GameAccount account = (GameAccount) getItem(position);
            YXResUtil.loadCirclePhoto(account.getIcon(), holder.avatarView, YXResUtil
                    .getDrawableIdByName(getContext(), "yx_game_sdk_avatar_default"));
            holder.textLine1View.setText(account.getNick());
            holder.textLine2View.setVisibility(isYxFriendMode() ? View.GONE : View.VISIBLE);
            if (!isYxFriendMode()) {
                // Milliseconds since the friend was last in the game. YXTimeUtil turns this into
                // the text placed before "在玩".
                long timeInGame = now - account.getLastTimeInGame();
                holder.textLine2View.setText(String.format("%s在玩",
                        YXTimeUtil.getTimeShowString(timeInGame)));
            }

            String actionRes = null;
            if (isYxFriendMode()) {
                actionRes = "yx_game_sdk_ic_invite_friend";
            } else {
                actionRes = "yx_game_sdk_ic_notify_friend";
            }
            holder.actionView.setImageResource(YXResUtil.getDrawableIdByName(getContext(),
                    actionRes));
            holder.actionView.setEnabled(true);
            // In game, or never notified (lastNotifyTime 0): the icon is disabled only if the last
            // notify is less than three ONE_DAY_OF_MSECS ago. A zero time gives sinceLastNotify
            // equal to now, which is far past that window, so the icon stays enabled. Otherwise
            // the friend has been notified before and is not in game, and the icon is disabled.
            if (account.isIngame() || (account.getLastNotifyTime() == 0)) {
                long sinceLastNotify = now - account.getLastNotifyTime();
                if (sinceLastNotify < YXTimeUtil.ONE_DAY_OF_MSECS * 3) {
                    holder.actionView.setEnabled(false);
                }
            } else {
                holder.actionView.setEnabled(false);
            }

            // The null check comes first because the Integer is unboxed in the == comparison with
            // an int.
            if ((mAnimationPosition != null) && (mAnimationPosition == position)) {
                holder.tipView.setVisibility(View.VISIBLE);
            } else {
                holder.tipView.setVisibility(View.INVISIBLE);
            }

            // The click handler reads the position back from the tag. The tag is rewritten on
            // every bind, so a recycled icon reports its current row.
            holder.actionView.setTag(position);
            holder.actionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The position comes from the tag when clicked, while account is the one
                    // captured when this row was last bound.
                    final Integer position = (Integer) view.getTag();
                    mEasyProgressDialog.show();
                    String gameName = YXResUtil.getAppName(getContext());
                    AppMessage message = YXMetaInfo.inviteFriendMessage(gameName, isYxFriendMode());
                    mDataManager.sendAppMessageToFriend(account.getAccountId(), message, account,
                            isYxFriendMode(), new YXGameCallbackListener<Boolean>() {

                                @Override
                                public void callback(int resultCode, Boolean success) {
                                    // On failure only the progress dialog is dismissed and no
                                    // message is shown.
                                    if (success) {
                                        String tip = null;
                                        if (account.isIngame()) {
                                            tip = "提醒成功";
                                        } else {
                                            tip = "邀请成功";
                                        }

                                        // The tip is animated in place only if the row is on
                                        // screen. The child index is the position minus the first
                                        // visible position: for example, first visible 5 and
                                        // clicked 7 give child 2.
                                        if ((position != null)
                                                && (position >= mListView
                                                        .getFirstVisiblePosition())
                                                && (position <= mListView.getLastVisiblePosition())) {
                                            View listItemView = mListView.getChildAt(position
                                                    - mListView.getFirstVisiblePosition());
                                            TextView tipView = YXResUtil.findViewById(listItemView,
                                                    "yx_game_sdk_tip");
                                            tipView.setText(tip);
                                            tipView.setVisibility(View.VISIBLE);
                                            tipAnimation(tipView);
                                            // Set after the animation starts, so any later redraw
                                            // keeps this tip visible until onAnimationEnd clears
                                            // the marker.
                                            mAnimationPosition = position;
                                        } else {
                                            // The row is scrolled out of view, so the list is
                                            // redrawn from the stored data and the result is shown
                                            // as a toast instead.
                                            updateViews(true);
                                            Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                    mEasyProgressDialog.dismiss();
                                }
                            });
                    // The event is recorded when the icon is clicked, before the send result is
                    // known.
                    trackEvent(isYxFriendMode() ? "game_SDK_FriendsClicks_Request"
                            : "game_SDK_FriendsClicks_Social");
                }
            });

            return convertView;
        }
    }
}
