/*
 * Base IYXActivityProxy that shows a layout inside a container activity and hides the window while
 * paused. onCreate stores the activity; if a subclass names a layout resource, it inflates that
 * layout as the content view, then calls inflateView and findViews in that order. If the resource
 * lookup fails, onCreate finishes the activity instead. onResume and onPause toggle the decor
 * view's visibility, and the other lifecycle callbacks are empty hooks. componentName is read from
 * the ComponentInfo annotation on the runtime subclass.
 */
package im.yixin.gamesdk.inner.support.activityproxy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import im.yixin.gamesdk.util.YXResUtil;
import im.yixin.sdk.util.SDKLogger;

/**
 * 通用需要 View 生命周期控制<br/>
 * <br/>
 */
public class YXSimpleActivity implements IYXActivityProxy {

    /**
     * Set in onCreate and null before then; finish, getWindow and activityIsAlive all check for
     * null.
     */
    private Activity mActivity;
    protected View root;

    /**
     * 获取Activity根布局
     *
     * @return 布局的资源名
     */
    public String getLayoutRes() {
        // Null or empty means no layout is inflated.
        return null;
    }

    /**
     * 获取当前Activity
     */
    public Activity getContext() {
        return mActivity;
    }

    @Override
    public String componentName() {
        // Reads the annotation on the runtime subclass, so an unannotated subclass reports an
        // empty name and is grouped under "" in the factory's running counts.
        if (!getClass().isAnnotationPresent(ComponentInfo.class)) {
            return "";
        }

        ComponentInfo info = getClass().getAnnotation(ComponentInfo.class);
        if (info == null) {
            return "";
        }

        return info.componentName();
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

        mActivity = activity;

        if (TextUtils.isEmpty(getLayoutRes())) {
            SDKLogger.d(YXSimpleActivity.class, "该ComponentActivity不需要布局");
        } else {
            int layoutId = 0;
            try {
                layoutId = YXResUtil.getLayoutIdByName(activity, getLayoutRes());
                // A name with no matching resource yields 0; the activity is then finished and
                // nothing is inflated.
                if (layoutId == 0) {
                    SDKLogger.e(YXSimpleActivity.class, "获取悬浮窗布局异常");
                    activity.finish();
                    return;
                }
            } catch (Exception e) {
                SDKLogger.e(YXSimpleActivity.class, "获取悬浮窗布局异常", e);
                activity.finish();
                return;
            }
            // Inflated without a parent and set as the whole content view; root stays null when
            // there is no layout.
            root = LayoutInflater.from(activity).inflate(layoutId, null);
            activity.setContentView(root);

            // Both hooks run only when a layout was inflated, and neither is called otherwise.
            inflateView(activity);

            // 找出View 初始化
            findViews(activity);
        }
    }

    /**
     * 填充View
     */
    protected void inflateView(Activity activity) {
        YXResUtil.inflateView(this, activity);
    }

    /**
     * 查询组件，子类实现该方法进行组件查询
     *
     * @param activity Activity实例
     */
    protected void findViews(Activity activity) {
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        // Shown on resume and set INVISIBLE on pause, which hides the window while keeping its
        // layout.
        updateDecorView(true);
    }

    @Override
    public void onPostResume() {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onPause() {
        updateDecorView(false);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    public void finish() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    public Window getWindow() {
        return mActivity != null ? mActivity.getWindow() : null;
    }

    @Override
    public void updateDecorView(boolean isShown) {
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected boolean activityIsAlive() {
        // False before onCreate, and false once finishing has begun.
        return mActivity != null && !mActivity.isFinishing();
    }
}
