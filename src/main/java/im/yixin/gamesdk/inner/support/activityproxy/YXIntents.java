/*
 * Starts the shared container activity, YXComponentActivity, with extras naming which component
 * and activity to show, and broadcasts a close request for a component. Every launch overload ends
 * in the Intent version. That version adds the flag a non-Activity context needs, suppresses the
 * transition, and logs rather than throws on failure.
 */
package im.yixin.gamesdk.inner.support.activityproxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import im.yixin.gamesdk.activity.YXComponentActivity;
import im.yixin.sdk.util.SDKLogger;

/**
 * Intent工具类
 * <br/><br/>
 */
public class YXIntents {

    /**组件Activity相关动作*/
    public interface Action {
        /**关闭组件Activity动作*/
        String CLOSE_COMPONENT_ACTIVITY = "im.yixin.gamesdk.ACTION_CLOSE_COMPONENT_ACTIVITY";
    }

    /**
     * 启动组件Activity<br/>
     */
    public static void launchComponentActivity(Context context, Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when a non-Activity context, such as the
        // application, starts an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
            // The transition is overridden right after startActivity, where it takes effect.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            // Failures such as an unresolvable activity are only logged, and the caller gets no
            // signal.
            SDKLogger.e(YXIntents.class, "启动组件Activity失败", e);
        }
    }

    /**
     * Both of these overloads build the intent through IntentBuilder, then share the Intent
     * version's flag and error handling.
     */
    public static void launchComponentActivity(Context context, String componentName, String activityName) {
        IntentBuilder builder = new IntentBuilder();
        builder.component(componentName);
        builder.activityName(activityName);
        Intent intent = builder.build(context);
        launchComponentActivity(context, intent);
    }

    public static void launchComponentActivity(Context context, IntentBuilder builder) {
        Intent intent = builder.build(context);
        launchComponentActivity(context, intent);
    }

    /**
     * 发送关闭组件Activity广播<br/>
     */
    public static void closeComponentBroadcast(Context context, String componentName) {
        SDKLogger.i(YXIntents.class, "closeComponentBroadcast componentName : " + componentName);
        Intent intent = new Intent(Action.CLOSE_COMPONENT_ACTIVITY);
        // The component name travels in the COMPONENT_NAME extra.
        intent.putExtra(YXExtras.COMPONENT_NAME, componentName);
        context.sendBroadcast(intent);
    }

    /**
     * ComponentActivity Intent构建器<br/>
     */
    public static class IntentBuilder {
        private String componentName;
        private String activityName;
        private String action;

        public IntentBuilder component(String componentName) {
            this.componentName = componentName;
            return this;
        }

        public IntentBuilder activityName(String activityName) {
            this.activityName = activityName;
            return this;
        }

        public IntentBuilder action(String action) {
            this.action = action;
            return this;
        }

        public Intent build(Context context) {
            // Unset builder fields are still written, as null extras.
            Intent intent = new Intent(context, YXComponentActivity.class);
            intent.putExtra(YXExtras.ACTION, action);
            intent.putExtra(YXExtras.COMPONENT_NAME, componentName);
            intent.putExtra(YXExtras.ACTIVITY_NAME, activityName);
            return intent;
        }
    }
}
