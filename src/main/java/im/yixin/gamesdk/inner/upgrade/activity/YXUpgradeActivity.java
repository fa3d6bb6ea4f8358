/*
 * Shows a non-cancelable upgrade prompt for the package passed in the launching intent. A forced
 * prompt offers only the update button. A suggested prompt also offers a cancel button, which
 * saves the package's raw JSON through YXPref before closing.
 */
package im.yixin.gamesdk.inner.upgrade.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import im.yixin.gamesdk.inner.support.activityproxy.ComponentInfo;
import im.yixin.gamesdk.inner.support.activityproxy.YXSimpleActivity;
import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.gamesdk.inner.upgrade.YXUpgradeIntents;
import im.yixin.gamesdk.inner.upgrade.meta.YXGamePackage;
import im.yixin.gamesdk.util.YXUtils;

/**
 * 升级页面
 */
@ComponentInfo(alias = "upgrade_dialog_activity", componentName = "upgrade_windows")
public class YXUpgradeActivity extends YXSimpleActivity {

    private boolean mForce;
    private YXGamePackage mGamePackage;

    @Override
    public void onCreate(final Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        Intent intent = activity.getIntent();
        String action = intent.getStringExtra("action");
        // Any action other than the force constant, including a missing one, yields the suggestion
        // dialog.
        mForce = TextUtils.equals(action, YXUpgradeIntents.ACTION_FORCE_UPGRADE);
        mGamePackage = (YXGamePackage) intent.getSerializableExtra("game_package_info");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(mForce ? "当前版本较旧，游戏已有重大更新，请更新到最新版本以更好体验游戏"
                : "您当前版本不是最新版本，建议更新到最新版本以更好体验游戏");
        if (!mForce) {
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saves the declined package's raw JSON text, which YXGamePackage.fromJson can
                    // parse back into an equal package.
                    YXPref.setLastUpgradePackageInfo(mGamePackage.getJson());
                    dialog.dismiss();
                    finish();
                }
            });
        }
        builder.setNegativeButton("更新", new DialogInterface.OnClickListener() {

            // Opening the download URL neither dismisses the dialog nor finishes the activity, so
            // the prompt is still shown when the user comes back.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 点击更新按钮时打开下载地址
                YXUtils.openURL(getContext(), mGamePackage.getUrl());
            }
        });
        // Back presses and outside touches do not close the dialog, so in forced mode the update
        // button is the only choice offered.
        builder.setCancelable(false);
        builder.show();
    }

}
