package im.yixin.sdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The SDK's built-in texts and images under integer keys: 1 the loading text, 2 the close image.
 * They ship in the app's res/ and are found by name.
 */
public final class ResourceManager {
    private static final String[] STRINGS = {null, "yx_sdk_loading"};
    private static final String[] DRAWABLES = {null, null, "yx_sdk_close"};

    private ResourceManager() {
    }

    public static String getString(Context context, int id) {
        int resId = find(context, STRINGS, id, "string");
        return resId == 0 ? null : context.getString(resId);
    }

    public static Drawable getDrawable(Context context, int id) {
        int resId = find(context, DRAWABLES, id, "drawable");
        return resId == 0 ? null : context.getResources().getDrawable(resId);
    }

    private static int find(Context context, String[] names, int id, String type) {
        if (id < 0 || id >= names.length || names[id] == null) {
            return 0;
        }
        return context.getResources().getIdentifier(names[id], type, context.getPackageName());
    }
}
