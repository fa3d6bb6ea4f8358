/*
 * Builds intents for the upgrade dialog component and launches them through the YXIntents activity
 * proxy.
 */
package im.yixin.gamesdk.inner.upgrade;

import android.content.Context;
import android.content.Intent;

import im.yixin.gamesdk.inner.support.activityproxy.YXIntents;
import im.yixin.gamesdk.inner.upgrade.meta.YXGamePackage;

public class YXUpgradeIntents extends YXIntents {

    public static final String ACTION_FORCE_UPGRADE = "force_upgrade";
    public static final String ACTION_SUGGEST_UPGRADE = "suggest_upgrade";

    /**
     * Every intent built here targets the upgrade_windows component; callers add the activity
     * alias and the action.
     */
    public static YXIntents.IntentBuilder getComponentIntentBuilder() {
        YXIntents.IntentBuilder builder = new YXIntents.IntentBuilder();
        builder.component("upgrade_windows");
        return builder;
    }

    public static void openUpgradeDialog(Context context, boolean force, YXGamePackage info) {
        YXIntents.IntentBuilder builder = getComponentIntentBuilder();
        builder.activityName("upgrade_dialog_activity");
        // The action picks the dialog variant, forced or suggested, which YXUpgradeActivity reads
        // back.
        builder.action(force ? ACTION_FORCE_UPGRADE : ACTION_SUGGEST_UPGRADE);

        Intent intent = builder.build(context);
        // The package travels as a Serializable extra, read back under the same key by the upgrade
        // activity.
        intent.putExtra("game_package_info", info);

        launchComponentActivity(context, intent);
    }

}
