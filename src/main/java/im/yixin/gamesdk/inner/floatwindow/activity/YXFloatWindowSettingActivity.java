/*
 * Settings page of the float_windows component, reached under the alias
 * float_window_setting_activity, with one button that turns the bubble off.
 */
package im.yixin.gamesdk.inner.floatwindow.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowEvent;
import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowHelper;
import im.yixin.gamesdk.inner.support.activityproxy.ComponentInfo;
import im.yixin.gamesdk.inner.support.widget.YXViewID;

/**
 * Float window settings: turning the bubble off hides it on every activity.
 */
@ComponentInfo(alias = "float_window_setting_activity", componentName = "float_windows")
public class YXFloatWindowSettingActivity extends YXFloatWindowBaseActivity {

    @YXViewID("yx_game_sdk_setting_turnoff")
    private Button mTurnOffButton;

    @Override
    public String getLayoutRes() {
        return "yx_game_sdk_float_setting";
    }

    @Override
    public String getTitle() {
        return "设置";
    }

    @Override
    protected void findViews(Activity activity) {
        super.findViews(activity);
        mTurnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This sets the helper's never-show flag and resyncs every bubble; only
                // setNeverShow(false) or the helper's logout clears it again. The event is tracked
                // before every page of the component is closed.
                YXFloatWindowHelper.get().setNeverShow(true);
                trackEvent(YXFloatWindowEvent.SETTING_TURNOFF);
                closeFloatWindow();
            }
        });
    }
}
