/*
 * Android helpers that look up resources by name, inject views into annotated fields, load images
 * through one shared Picasso instance, and read the app label. Name lookups resolve identifiers in
 * the calling app's package and return 0 for unknown names. The injection methods read each field
 * marked with YXViewID, find the view whose id name is the annotation value, and assign it by
 * reflection. They then repeat for the superclass while it stays in the im.yixin package. init
 * must run before any image loading, because both load methods use the Picasso instance it sets.
 */
package im.yixin.gamesdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import im.yixin.gamesdk.inner.support.transform.CircleTransform;
import im.yixin.gamesdk.inner.support.widget.YXViewID;

import java.lang.reflect.Field;

public class YXResUtil {

    /**
     * Null until init runs.
     */
    static private Picasso sPicasso;

    public static void init(Context context) {
        sPicasso = Picasso.with(context);
    }

    // res
    public static int getResourceIdByName(Context context, String name) {
        // Resolves the name against the "id" resource type in this app's package. A result of 0
        // means there is no such resource or the Context is null.
        return context == null ? 0 : context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayoutIdByName(Context context, String name) {
        return context == null ? 0 : context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getDrawableIdByName(Context context, String name) {
        return context == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }


    @SuppressWarnings("unchecked")
    public static <T> T findViewById(Activity activity, String id) {
        // The result is cast to whatever type the caller assigns, so a view of another type fails
        // with ClassCastException at the call site, not here. An unknown name resolves to id 0.
        return activity == null ? null : (T) activity.findViewById(getResourceIdByName(activity, id));
    }

    @SuppressWarnings("unchecked")
    public static <T> T findViewById(View parent, String id) {
        return parent == null ? null : (T) parent.findViewById(getResourceIdByName(parent.getContext(), id));
    }

    public static View inflateView(Context context, String layoutName) {
        return inflateView(context, layoutName, null);
    }

    /**
     * Returns null for an empty name or an unknown layout. With a non-null parent, LayoutInflater
     * attaches the new view and returns the parent rather than the inflated view.
     */
    public static View inflateView(Context context, String layoutName, ViewGroup parent) {
        if (!TextUtils.isEmpty(layoutName)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            int layoutId = getLayoutIdByName(context, layoutName);
            if (layoutId != 0) {
                return inflater.inflate(layoutId, parent);
            }
        }
        return null;
    }

    /**
     * Returns the superclass only while it is in the im.yixin package, otherwise null, which ends
     * the walk. Fields declared in a superclass outside that package, and in anything above it,
     * are not scanned.
     */
    private static Class getInflateSuperClass(Class clz) {
        Class superClass = clz.getSuperclass();
        if (superClass != null && !superClass.getName().startsWith("im.yixin")) {
            superClass = null;
        }
        return superClass;
    }

    /**
     * 利用注解对控件进行注入,只支持自己包名下的类的注入
     */
    public static void inflateView(Object target, View parent) {
        inflateView(target.getClass(), target, parent);
    }

    /**
     * Walks from clz up through im.yixin superclasses, one recursion level per class. A field
     * whose view is not found keeps its current value. An access failure is printed and the
     * remaining fields are still processed. A null target or parent stops the walk without
     * changes.
     */
    public static void inflateView(Class clz, Object target, View parent) {
        if (clz != null) {
            if (target == null || parent == null) {
                return;
            }
            Field[] fields = clz.getDeclaredFields();
            for (Field field : fields) {
                YXViewID annotation = field.getAnnotation(YXViewID.class);
                if (annotation != null) {
                    try {
                        View view = findViewById(parent, annotation.value());
                        if (view != null) {
                            // Allows private annotated fields to be filled.
                            field.setAccessible(true);
                            field.set(target, view);
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            inflateView(getInflateSuperClass(clz), target, parent);
        }
    }

    public static void inflateView(Activity activity) {
        inflateView(activity.getClass(), activity, activity);
    }

    public static void inflateView(Object target, Activity parent) {
        inflateView(target.getClass(), target, parent);
    }

    /**
     * Same walk as the View-based version, but looks the views up in the Activity.
     */
    public static void inflateView(Class clz, Object target, Activity parent) {
        if (clz != null) {
            if (target == null || parent == null) {
                return;
            }
            Field[] fields = clz.getDeclaredFields();
            for (Field field : fields) {
                YXViewID annotation = field.getAnnotation(YXViewID.class);
                if (annotation != null) {
                    try {
                        View view = findViewById(parent, annotation.value());
                        if (view != null) {
                            field.setAccessible(true);
                            field.set(target, view);
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            inflateView(getInflateSuperClass(clz), target, parent);
        }
    }

    /**
     * An empty or null uri does nothing, leaving whatever the ImageView already shows.
     */
    public static void loadPhoto(String uri, ImageView imageView) {
        if (!TextUtils.isEmpty(uri)) {
            sPicasso.load(uri).into(imageView);
        }
    }

    public static void loadCirclePhoto(String uri, ImageView imageView, int defaultRes) {
        if (TextUtils.isEmpty(uri)) {
            // Picasso rejects an empty path, while a null one makes no request and shows the
            // placeholder, so an empty uri is turned into null.
            uri = null;
        }
        RequestCreator requestCreator = sPicasso.load(uri).transform(CircleTransform.get());
        // 0 means no default image, so the error and placeholder drawables are set only for a real
        // resource id.
        if(defaultRes != 0) {
            requestCreator.error(defaultRes).placeholder(defaultRes);
        }
        requestCreator.into(imageView);
    }

    /** 获取应用名称 **/
    public static String getAppName(Context context) {
        // Returns an empty string when the package lookup fails.
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }
}
