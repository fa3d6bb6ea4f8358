/*
 * Builds Intents for the float_windows component and launches its pages through the launch helpers
 * inherited from YXIntents. getComponentIntentBuilder sets the component name, and each open
 * method adds the page alias plus any action or extra before launching.
 */
package im.yixin.gamesdk.inner.floatwindow;

import android.content.Context;
import android.content.Intent;

import im.yixin.gamesdk.inner.floatwindow.meta.Gift;
import im.yixin.gamesdk.inner.support.activityproxy.YXExtras;
import im.yixin.gamesdk.inner.support.activityproxy.YXIntents;

/**
 * Opens the pages of the float window component.
 */
public class YXFloatWindowIntents extends YXIntents {

    /**
     * Each call returns a fresh builder, so settings added by one open method never carry into
     * another.
     */
    public static YXIntents.IntentBuilder getComponentIntentBuilder() {
        YXIntents.IntentBuilder builder = new YXIntents.IntentBuilder();
        builder.component("float_windows");
        return builder;
    }

    /**
     * YXFriendListActivity reads the "action" extra: ACTION_CALL lists game friends and
     * ACTION_INSERT lists Yixin friends.
     */
    public static void openFriendListActivity(Context context, boolean gameFriends) {
        YXIntents.IntentBuilder builder = getComponentIntentBuilder();
        builder.activityName("friend_list_activity");
        builder.action(gameFriends ? Intent.ACTION_CALL : Intent.ACTION_INSERT);
        launchComponentActivity(context, builder);
    }

    public static void openGiftDetailActivity(Context context, Gift gift) {
        YXIntents.IntentBuilder builder = getComponentIntentBuilder();
        builder.activityName("gift_detail_activity");
        // The Intent is built here, instead of launching from the builder, so the Gift can be
        // added as a Serializable extra first.
        Intent intent = builder.build(context);
        intent.putExtra(YXExtras.GIFT, gift);
        launchComponentActivity(context, intent);
    }
}
