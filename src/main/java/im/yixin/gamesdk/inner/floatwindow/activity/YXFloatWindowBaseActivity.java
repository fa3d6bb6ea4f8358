/*
 * Base for float window pages run through YXSimpleActivity: onCreate lets the parent build the
 * page and then may slide its root in, and findViews wires the title, back and close views after
 * super.findViews has run. The data manager is read from YXFloatWindowHelper when the page object
 * is constructed, so a helper must exist by then. Because the helper's logout replaces its
 * manager, a page opened earlier keeps the old one.
 */
package im.yixin.gamesdk.inner.floatwindow.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowDataManager;
import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowHelper;
import im.yixin.gamesdk.inner.support.activityproxy.YXIntents;
import im.yixin.gamesdk.inner.support.activityproxy.YXSimpleActivity;
import im.yixin.gamesdk.inner.support.db.YXSdkDB;
import im.yixin.gamesdk.inner.support.widget.YXViewID;

/**
 * A page of the float window: a title bar with back (closes this page) and close (closes every
 * float window page), the data manager shared through YXFloatWindowHelper, and event tracking.
 */
public abstract class YXFloatWindowBaseActivity extends YXSimpleActivity {

    @YXViewID("yx_game_sdk_title")
    private TextView mTitleView;

    @YXViewID("yx_game_sdk_back")
    private View mBackView;

    @YXViewID("yx_game_sdk_close")
    private View mCloseView;

    protected YXFloatWindowDataManager mDataManager = YXFloatWindowHelper.get().getDataManager();

    public abstract String getTitle();

    /**
     * Pages that return true slide in from the left when created.
     */
    protected boolean playEnterAnimation() {
        return false;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // The null check skips the animation when root is unset, and pages that keep the default
        // false never animate.
        if (root != null && playEnterAnimation()) {
            // X moves from -1 times the view's own width to 0 while y stays put, so over 200 ms
            // the page slides in from the left; a 720-pixel-wide root starts at x = -720.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            animation.setDuration(200);
            root.startAnimation(animation);
        }
    }

    @Override
    protected void findViews(Activity activity) {
        super.findViews(activity);
        // Each view is optional: a layout without a title, back or close view simply skips that
        // wiring.
        if (mTitleView != null) {
            mTitleView.setText(getTitle());
        }
        if (mBackView != null) {
            mBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (mCloseView != null) {
            mCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeFloatWindow();
                }
            });
        }
    }

    /**
     * Finishes every open page of the float window component.
     */
    protected void closeFloatWindow() {
        // Closing goes through a broadcast for this component name rather than finish(), so pages
        // other than this one close as well.
        YXIntents.closeComponentBroadcast(getContext(), componentName());
    }

    protected void trackEvent(String event) {
        YXSdkDB.get().addStatisticsEvent(event);
    }
}
