/*
 * Constant names for two components and, nested under each, the names of their activities. Passed
 * to the factory's key builder, they give keys like float_windows-person_index_activity.
 */
package im.yixin.gamesdk.inner.support.activityproxy;

/**
 * 组件名,组件下Activity名<br/>
 */
public interface YXComponent {

    interface FloatWindow {
        String NAME = "float_windows";

        interface Activity {
            String PERSON_INDEX = "person_index_activity";
            String FLOAT_WINDOW_SETTING = "float_window_setting_activity";
            String FRIEND_LIST = "friend_list_activity";
            String GIFT_CENTER = "gift_center_activity";
            String GIFT_DETAIL = "gift_detail_activity";
        }
    }

    interface UpgradeWindow {
        String NAME = "upgrade_windows";

        interface Activity {
            String UPGRADE_DIALOG = "upgrade_dialog_activity";
        }
    }

}
