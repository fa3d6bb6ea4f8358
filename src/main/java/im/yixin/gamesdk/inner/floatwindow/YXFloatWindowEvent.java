/*
 * String constants that name the floating window's analytics events, grouped into visit, activity,
 * friend, gift and setting clicks.
 */
package im.yixin.gamesdk.inner.floatwindow;

public class YXFloatWindowEvent {


	public static final String VISIT = "game_SDK_Visit";

	
	public static final String ACTIVITY_CLICK = "game_SDK_ActivityClicks";

	/**
	 * Each friend sub-event adds a suffix to the FRIEND_CLICK value: _Request, _Social or _Invite.
	 */
	public static final String FRIEND_CLICK = "game_SDK_FriendsClicks";
	public static final String FRIEND_REQUEST = "game_SDK_FriendsClicks_Request";
	public static final String FRIEND_SOCIAL = "game_SDK_FriendsClicks_Social";
	public static final String FRIEND_INVITE = "game_SDK_FriendsClicks_Invite";


	/**
	 * Gift sub-events follow the same pattern, adding a suffix to the GIFT_CLICK value.
	 */
	public static final String GIFT_CLICK = "game_SDK_GiftClicks";
	public static final String GIFT_SHARE = "game_SDK_GiftClicks_Share";
	public static final String GIFT_CANCEL = "game_SDK_GiftClicks_Cancel";
	public static final String GIFT_QUERY = "game_SDK_GiftClicks_Query";
	public static final String GIFT_FETCH = "game_SDK_GiftClicks_Fetch";

	public static final String SETTING_CLICK = "game_SDK_SettingClicks";
	// 关闭浮窗
	public static final String SETTING_TURNOFF = "game_SDK_SettingClicks_Turnoff";
}
