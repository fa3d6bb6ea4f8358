/*
 * Persists SDK preferences as strings in the key/value table behind YXSdkDB.get(): gift time tags,
 * a floating window position, a last track-upload time, a token entry with its save time, and last
 * upgrade package info. Every setter turns its value into text. Every getter parses that text
 * back, and falls back to a default when the stored text is empty or does not parse. YXSdkDB.open
 * must have run before any method here, because each call goes through YXSdkDB.get(), which
 * returns null until then.
 */
package im.yixin.gamesdk.inner.support.db;

import android.text.TextUtils;
import android.util.Base64;

public class YXPref {

    private static final String KEY_GIFT_TIME_TAG_NEWEST = "key_gift_time_tag_newest";

    private static final String KEY_GIFT_TIME_TAG_CURRENT = "key_gift_time_tag_current";

    private static final String KEY_FLOAT_WINDOW_POSITION_X = "key_float_window_position_x";

    private static final String KEY_FLOAT_WINDOW_POSITION_Y = "key_float_window_position_y";

    private static final String KEY_LAST_UPLOAD_TRACK_TIME = "key_last_upload_track_time";

    private static final String KEY_TOKEN_ENTRY = "key_token_entry";

    private static final String KEY_TOKEN_ENTRY_SAVE_TIME_TAG = "key_token_entry_save_time_tag";

    private static final String KEY_LAST_UPGRADE_PACKAGE_INFO = "key_last_upgrade_package_info";

    private static void saveAppSet(String key, String value) {
        YXSdkDB.get().saveAppSet(key, value);
    }

    private static String queryAppSet(String key) {
        return YXSdkDB.get().queryAppSet(key);
    }

    /**
     * A missing key comes back from queryAppSet as an empty string, so a missing value and an
     * unparseable one both return def; for example, stored "abc" with def 0 yields 0.
     */
    private static long queryLongAppSet(String key, long def) {
        final String pv = queryAppSet(key);
        try {
            if (!TextUtils.isEmpty(pv)) {
                def = Long.parseLong(pv);
            }
        } catch (NumberFormatException e) {
        }
        return def;
    }

    private static int queryIntegerAppSet(String key, int def) {
        final String pv = queryAppSet(key);
        try {
            if (!TextUtils.isEmpty(pv)) {
                def = Integer.parseInt(pv);
            }
        } catch (NumberFormatException e) {
        }
        return def;
    }

    public static void setGiftTimeTagNewest(long tag) {
        saveAppSet(KEY_GIFT_TIME_TAG_NEWEST, String.valueOf(tag));
    }

    public static long getGiftTimeTagNewest() {
        return queryLongAppSet(KEY_GIFT_TIME_TAG_NEWEST, 0);
    }

    public static void setGiftTimeTagCurrent(long tag) {
        saveAppSet(KEY_GIFT_TIME_TAG_CURRENT, String.valueOf(tag));
    }

    public static long getGiftTimeTagCurrent() {
        return queryLongAppSet(KEY_GIFT_TIME_TAG_CURRENT, 0);
    }

    /**
     * Both tags default to 0, so no reminder is due until a newest tag is stored; newest 5 with
     * current 3 gives true, and once current is set to 5 it gives false.
     */
    public static boolean isGiftNeedReminder() {
        return getGiftTimeTagNewest() > getGiftTimeTagCurrent();
    }

    public static void setFloatWindowPosition(int x, int y) {
        saveAppSet(KEY_FLOAT_WINDOW_POSITION_X, String.valueOf(x));
        saveAppSet(KEY_FLOAT_WINDOW_POSITION_Y, String.valueOf(y));
    }

    /**
     * Writes into the caller's array instead of returning one; a null array or one shorter than
     * two is left untouched, and coordinates that were never saved read as 0.
     */
    public static void getFloatWindowPosition(int[] position) {
        if (position == null || position.length < 2) {
            return;
        }
        int x = queryIntegerAppSet(KEY_FLOAT_WINDOW_POSITION_X, 0);
        int y = queryIntegerAppSet(KEY_FLOAT_WINDOW_POSITION_Y, 0);
        position[0] = x;
        position[1] = y;
    }

    public static long getLastUploadTrackTime() {
        return queryLongAppSet(KEY_LAST_UPLOAD_TRACK_TIME, 0L);
    }

    public static void setLastUploadTrackTime(long time) {
        saveAppSet(KEY_LAST_UPLOAD_TRACK_TIME, String.valueOf(time));
    }

    /**
     * The stored text is Base64 of the entry's bytes in the platform default charset, and decoding
     * uses the same charset, so the string round-trips; an absent entry yields null rather than an
     * empty string.
     */
    public static String getTokenEntry() {
        String entry = queryAppSet(KEY_TOKEN_ENTRY);
        return TextUtils.isEmpty(entry) ? null : new String(Base64.decode(entry, Base64.NO_WRAP));
    }

    public static void saveTokenEntry(String entry) {
        String base64Entry = Base64.encodeToString(entry.getBytes(), Base64.NO_WRAP);
        saveAppSet(KEY_TOKEN_ENTRY, base64Entry);
        // The save time is stamped on every save, so it records the latest write rather than the
        // first.
        saveAppSet(KEY_TOKEN_ENTRY_SAVE_TIME_TAG, String.valueOf(System.currentTimeMillis()));
    }

    public static long getTokenEntrySaveTime() {
        // -1 means no save time has been stored or the stored text cannot be parsed.
        return queryLongAppSet(KEY_TOKEN_ENTRY_SAVE_TIME_TAG, -1);
    }

    public static void setLastUpgradePackageInfo(String packageInfo) {
        saveAppSet(KEY_LAST_UPGRADE_PACKAGE_INFO, packageInfo);
    }

    /**
     * Returns an empty string, not null, when nothing has been stored.
     */
    public static String getLastUpgradePackageInfo() {
        return queryAppSet(KEY_LAST_UPGRADE_PACKAGE_INFO);
    }
}
