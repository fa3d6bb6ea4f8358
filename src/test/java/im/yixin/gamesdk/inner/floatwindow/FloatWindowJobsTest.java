/*
 * Drives the floating bubble and the pages that YXComponentActivity hosts (person index, friend
 * list, gift center, gift detail and settings) under Robolectric, signed in on the local test
 * server. Pages are opened from intents that YXIntents builds for the "float_windows" component
 * and an activity alias. Pages that a click starts are taken from the application's
 * started-activity queue by that alias. Checks read view visibility and text, server.received
 * records, YXPref values and YXSdkDB statistics. The signIn override also waits for the gift list,
 * so gift tests start with data loaded.
 */
package im.yixin.gamesdk.inner.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import im.yixin.gamesdk.activity.YXComponentActivity;
import im.yixin.gamesdk.api.GameApiTestBase;
import im.yixin.gamesdk.inner.floatwindow.meta.Gift;
import im.yixin.gamesdk.inner.support.activityproxy.YXIntents;
import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.gamesdk.inner.support.db.YXSdkDB;
import im.yixin.gamesdk.util.YXMetaInfo;
import im.yixin.gamesdk.util.YXResUtil;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The bubble and its pages, signed in as the data file's first account (Ada: one game friend, Bo,
 * and one messenger friend, Cai) on the server stand-in.
 */
public class FloatWindowJobsTest extends GameApiTestBase {

    /**
     * Covers the bubble's life: hidden until sign-in, snapping and saving its position after a
     * drag, reused by the next activity, and opening the person index on a tap, then hidden again
     * after logout.
     */
    @Test
    public void bubbleShowsSignedInSnapsSavesPositionAndOpensPersonIndex() throws Exception {
        api.showBubble(game);
        YXFloatView bubble = game.findViewById(YXFloatView.YX_FLOAT_VIEW_ID);
        assertEquals(View.GONE, bubble.getVisibility());
        signIn();
        assertEquals(View.VISIBLE, bubble.getVisibility());

        Rect screen = new Rect();
        game.getWindowManager().getDefaultDisplay().getRectSize(screen);
        // A drop point at 70% of the width and mid-height; on a 1000-px-wide screen x is 700, past
        // the middle.
        int x = screen.width() * 7 / 10, y = screen.height() / 2;
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        touch(bubble, MotionEvent.ACTION_MOVE, x, y);
        touch(bubble, MotionEvent.ACTION_UP, x, y);
        // Two idle seconds let the snap finish and the position be saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int[] saved = new int[2];
        YXPref.getFloatWindowPosition(saved);
        // Dropped right of the middle, the bubble snaps to the right edge (width minus its own
        // width) and keeps y.
        assertEquals(screen.width() - bubble.getWidth(), saved[0]);
        assertEquals(y, saved[1]);

        // a drag that the system cancels ends the drag too: the bubble snaps and syncs again
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        // Moving by -x takes it left of the middle, so it snaps to 0.
        touch(bubble, MotionEvent.ACTION_MOVE, -x, 0);
        touch(bubble, MotionEvent.ACTION_CANCEL, -x, 0);
        assertFalse(YXFloatWindowHelper.get().isInTouch());
        YXPref.getFloatWindowPosition(saved);
        assertEquals(0, saved[0]);

        // A second game activity gets a bubble whose margins are the saved position.
        Activity next = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        api.showBubble(next);
        YXFloatView nextBubble = next.findViewById(YXFloatView.YX_FLOAT_VIEW_ID);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) nextBubble.getLayoutParams();
        assertEquals(saved[0], params.leftMargin);
        assertEquals(saved[1], params.topMargin);

        // Moving 2 px and 1 px between down and up counts as a tap, not a drag, so it hides the
        // bubble, records VISIT and opens the person index.
        touch(nextBubble, MotionEvent.ACTION_DOWN, 300, 300);
        touch(nextBubble, MotionEvent.ACTION_UP, 302, 301);
        settle();
        assertEquals(View.GONE, nextBubble.getVisibility());
        assertTrue(YXSdkDB.get().getStatistics().containsKey(YXFloatWindowEvent.VISIT));
        ActivityController<YXComponentActivity> index =
                Robolectric.buildActivity(YXComponentActivity.class, nextStarted("person_index_activity")).setup();
        view(index.get(), "yx_game_sdk_back").performClick();
        assertTrue(index.get().isFinishing());
        // The bubble shows again only after the index page has been destroyed.
        index.pause().stop().destroy();
        settle();
        assertEquals(View.VISIBLE, nextBubble.getVisibility());

        api.logout();
        settle();
        assertEquals(View.GONE, nextBubble.getVisibility());
        api.destroyBubble(next);
        assertNull(next.findViewById(YXFloatView.YX_FLOAT_VIEW_ID));
    }

    /**
     * The person index shows the name, the count of friends in game, one friend slot per friend,
     * the gift dot, and links to gifts, settings and the friend list.
     */
    @Test
    public void personIndexShowsAccountFriendsAndGiftDotAndLinks() throws Exception {
        signIn();
        Activity page = open("person_index_activity", null);
        waitFor(() -> "有1个好友在玩".equals(text(page, "yx_game_sdk_friend_label")));
        assertEquals("Ada", text(page, "yx_game_sdk_user_name"));
        LinearLayout friends = YXResUtil.findViewById(page, "yx_game_sdk_friend_list");
        // There are nine fixed slots; unused ones are INVISIBLE rather than GONE, so they still
        // take their space.
        assertEquals(9, friends.getChildCount());
        assertEquals(View.VISIBLE, friends.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, friends.getChildAt(1).getVisibility());

        View dot = YXResUtil.findViewById(page, "yx_game_sdk_gift_reminder");
        assertEquals(View.VISIBLE, dot.getVisibility());
        // Opening the gift center hides the dot and clears the reminder flag in YXPref.
        view(page, "gift_center").performClick();
        assertEquals(View.INVISIBLE, dot.getVisibility());
        assertFalse(YXPref.isGiftNeedReminder());
        assertNotNull(nextStarted("gift_center_activity"));

        view(page, "yx_game_sdk_avatar").performClick();
        assertNotNull(nextStarted("float_window_setting_activity"));
        ((View) friends.getParent()).performClick();
        assertEquals(Intent.ACTION_CALL, nextStarted("friend_list_activity").getStringExtra("action"));
    }

    /**
     * With ACTION_CALL the list shows game friends and sends an app message to notify one. The
     * invite button opens the same page without that action, listing messenger friends to invite.
     */
    @Test
    public void friendListNotifiesGameFriendsAndInvitesMessengerFriends() throws Exception {
        signIn();
        Activity page = open("friend_list_activity", Intent.ACTION_CALL);
        ListView list = YXResUtil.findViewById(page, "yx_game_sdk_list");
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Bo", text(row, "yx_game_sdk_text_line_1"));
        View action = YXResUtil.findViewById(row, "yx_game_sdk_ic_action");
        assertTrue(action.isEnabled());
        action.performClick();
        // The notify click sends to u1002 (Bo) through /api/message/sendappmsg.
        waitFor(() -> server.received("/api/message/sendappmsg").size() == 1);
        assertEquals("u1002", server.received("/api/message/sendappmsg").get(0).get("account"));
        // The row is looked up again inside the lambda, because the list may have rebound it.
        waitFor(() -> "提醒成功".equals(text(list.getChildAt(0), "yx_game_sdk_tip")));
        // row() binds a fresh view from the adapter, so this checks the data's state and not a
        // stale view.
        assertFalse(view(row(list, 0), "yx_game_sdk_ic_action").isEnabled());

        view(page, "yx_game_sdk_invite").performClick();
        Activity invite = start(nextStarted("friend_list_activity"));
        ListView yxList = YXResUtil.findViewById(invite, "yx_game_sdk_list");
        // On the messenger-friend page the invite button itself is GONE.
        assertEquals(View.GONE, view(invite, "yx_game_sdk_invite").getVisibility());
        waitFor(() -> yxList.getChildCount() == 1);
        assertEquals("Cai", text(yxList.getChildAt(0), "yx_game_sdk_text_line_1"));
        view(yxList.getChildAt(0), "yx_game_sdk_ic_action").performClick();
        waitFor(() -> server.received("/api/message/invite").size() == 1);
        assertEquals("u1003", server.received("/api/message/invite").get(0).get("account"));
        waitFor(() -> "邀请成功".equals(text(yxList.getChildAt(0), "yx_game_sdk_tip")));
    }

    /**
     * Gift rows show one label per state: claim, share, view code, all taken (disabled) and
     * expired. Sharing turns a row claimable, and a claim needs a captcha, where a wrong answer
     * gives a failure toast.
     */
    @Test
    public void giftCenterSharesClaimsAndShowsCodes() throws Exception {
        signIn();
        Activity page = open("gift_center_activity", null);
        ListView list = YXResUtil.findViewById(page, "yx_game_sdk_list");
        // Adapter count rather than child count, since rows off screen have no child view.
        waitFor(() -> list.getAdapter().getCount() == 5);
        String[] labels = {"领取", "分享好友", "查看礼包码", "已领完", "已过期"};
        for (int i = 0; i < 5; i++) {
            assertEquals(labels[i], button(row(list, i)).getText().toString());
        }
        assertFalse(button(row(list, 3)).isEnabled());

        button(row(list, 1)).performClick();
        waitFor(() -> "领取".equals(button(row(list, 1)).getText().toString()));
        // Sharing posts once to the gift share circle endpoint.
        assertEquals(1, server.received("/api/gift/share/sendappcirclemsg").size());

        button(row(list, 0)).performClick();
        answerCaptcha("1234");
        waitFor(() -> "获取礼包失败".equals(ShadowToast.getTextOfLatestToast()));
        button(row(list, 0)).performClick();
        answerCaptcha("4827");
        waitFor(() -> "查看礼包码".equals(button(row(list, 0)).getText().toString()));
        // The claimed code comes back into the data manager's gift list and is shown in an alert.
        String code = YXFloatWindowHelper.get().getDataManager().getGift().get(0).getCode();
        assertTrue(code.startsWith("G1-"));
        assertEquals("礼包码：" + code, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A gift that already has a code shows it at once, with no request.
        button(row(list, 2)).performClick();
        assertEquals("礼包码：WELCOME-0003", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * After a failed refetch of the gift list, share and claim still answer 0 for gifts loaded
     * before it.
     */
    @Test
    public void shareAndClaimAnswerAfterAFailedGiftRefetch() throws Exception {
        signIn();
        YXFloatWindowDataManager manager = YXFloatWindowHelper.get().getDataManager();
        List<Gift> gifts = manager.getGift();
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so requests to it fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("yx.sdk.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        // Advances the main-looper clock by 11 minutes before the refetch; the base class notes
        // that the frequency rule runs on this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        Calls<List<Gift>> refetch = new Calls<>();
        manager.fetchGift(refetch);
        // A failed fetch answers null data.
        assertNull(refetch.await()[1]);
        System.setProperty("yx.sdk.server", server.url());

        Calls<Boolean> shared = new Calls<>();
        manager.shareGiftToCircle(YXMetaInfo.giftMessage("RZ"), gifts.get(1), shared);
        assertEquals(0, shared.await()[0]);
        Calls<String> code = new Calls<>();
        manager.fetchGiftCode(gifts.get(0).getGiftId(), "4827", code);
        assertEquals(0, code.await()[0]);
    }

    /**
     * The detail page claims the gift it receives in the "gift" extra. Without the extra it
     * finishes during create.
     */
    @Test
    public void giftDetailClaimsItsGiftAndClosesWithoutOne() throws Exception {
        signIn();
        Gift gift = YXFloatWindowHelper.get().getDataManager().getGift().get(0);
        Intent intent = intent("gift_detail_activity", null).putExtra("gift", gift);
        Activity page = start(intent);
        Button gain = YXResUtil.findViewById(page, "yx_game_sdk_button_gain");
        assertEquals("Starter pack", text(page, "yx_game_sdk_gift_name"));
        assertEquals("领取", gain.getText().toString());
        gain.performClick();
        answerCaptcha("4827");
        waitFor(() -> "查看礼包码".equals(gain.getText().toString()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("礼包码：G1-"));

        // Only create() is run, because the page finishes there when the extra is missing.
        Activity empty = Robolectric.buildActivity(YXComponentActivity.class, intent("gift_detail_activity", null)).create().get();
        assertTrue(empty.isFinishing());
    }

    /**
     * The settings switch hides the bubble, finishes its page and records SETTING_TURNOFF.
     */
    @Test
    public void settingTurnsTheBubbleOff() throws Exception {
        signIn();
        api.showBubble(game);
        YXFloatView bubble = game.findViewById(YXFloatView.YX_FLOAT_VIEW_ID);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        Activity page = open("float_window_setting_activity", null);
        view(page, "yx_game_sdk_setting_turnoff").performClick();
        settle();
        assertEquals(View.GONE, bubble.getVisibility());
        assertTrue(page.isFinishing());
        assertTrue(YXSdkDB.get().getStatistics().containsKey(YXFloatWindowEvent.SETTING_TURNOFF));
    }

    /**
     * Statistics upload with an account fetch at most once a day, and the stored events are
     * cleared once uploaded.
     */
    @Test
    public void statisticsUploadWithTheNextAccountFetchOnceADayThenClear() throws Exception {
        signIn();
        String path = "/statistic/stateful/floatwindow/activity";
        waitFor(() -> server.received(path).size() == 1);
        Activity page = open("person_index_activity", null);
        // This click is stored as a statistic; the login right after it is within a day of
        // sign-in's upload, so the count stays 1.
        view(page, "hot_activity").performClick();
        login();
        assertEquals(1, server.received(path).size());

        // Moving the last upload back 25 hours, more than a day, lets the next login upload the
        // stored click.
        YXPref.setLastUploadTrackTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
        login();
        waitFor(() -> server.received(path).size() == 2);
        assertTrue(server.received(path).get(1).get("data").contains(YXFloatWindowEvent.ACTIVITY_CLICK));
        waitFor(() -> YXSdkDB.get().getStatistics().isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    @Override
    protected void signIn() throws Exception {
        // Waits for the gift list as well as the account, since several pages read it as soon as
        // they open.
        super.signIn();
        waitFor(() -> YXFloatWindowHelper.get().getDataManager().getGift() != null);
    }

    /** Signs in again with the stored token, which fetches the account once more. */
    private void login() throws Exception {
        // A one-element array gives the lambda a counter it can change.
        int[] done = {0};
        api.login(game, null, (code, data) -> done[0]++);
        waitFor(() -> done[0] == 1);
    }

    private void answerCaptcha(String answer) throws Exception {
        // The captcha is the latest AlertDialog; its first EditText in depth-first order takes the
        // answer.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(answer);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle runs the work that the positive button posted.
        settle();
    }

    /**
     * Builds a page intent for the "float_windows" component; action may be null, as most pages
     * use.
     */
    private static Intent intent(String alias, String action) {
        return new YXIntents.IntentBuilder().component("float_windows").activityName(alias).action(action)
                .build(RuntimeEnvironment.getApplication());
    }

    private Activity open(String alias, String action) throws Exception {
        return start(intent(alias, action));
    }

    private Activity start(Intent intent) throws Exception {
        // setup() runs create through resume, and settle then runs the work that the page posted.
        Activity page = Robolectric.buildActivity(YXComponentActivity.class, intent).setup().get();
        settle();
        return page;
    }

    /** The next started page with this alias, skipping other started activities. */
    private static Intent nextStarted(String alias) {
        Intent next;
        // Intents taken off the queue that do not match are discarded, so later calls cannot see
        // them.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (alias.equals(next.getStringExtra("activity_name"))) {
                return next;
            }
        }
        fail("not started: " + alias);
        // Never reached, since fail throws; Java still needs a return here.
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are 0; recycle returns the event to the pool after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    private static View view(Activity a, String id) {
        return YXResUtil.findViewById(a, id);
    }

    private static View view(View row, String id) {
        return YXResUtil.findViewById(row, id);
    }

    private static String text(Activity a, String id) {
        return ((TextView) YXResUtil.findViewById(a, id)).getText().toString();
    }

    private static String text(View row, String id) {
        return ((TextView) YXResUtil.findViewById(row, id)).getText().toString();
    }

    /** The row as the list's adapter binds it now, whether or not it is on screen. */
    private static View row(ListView list, int position) {
        // Passing null as convertView makes the adapter inflate and bind a new row, even for
        // positions off screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static Button button(View row) {
        return YXResUtil.findViewById(row, "yx_game_sdk_button_action");
    }
}
