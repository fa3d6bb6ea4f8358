/*
 * Intent extra keys: YXIntents writes ACTION, COMPONENT_NAME and ACTIVITY_NAME into launch
 * intents, and COMPONENT_NAME alone into the close broadcast.
 */
package im.yixin.gamesdk.inner.support.activityproxy;

public class YXExtras {

    public final static String GAME_PACKAGE_INFO = "game_package_info";

    /**组件专用:组件名*/
    public final static String COMPONENT_NAME = "component_name";
    /**组件专用:Activity名*/
    public final static String ACTIVITY_NAME = "activity_name";
    /**组件专用:Action名*/
    public final static String ACTION = "action";
    /**组件专用:礼包详情*/
    public final static String GIFT = "gift";
}
