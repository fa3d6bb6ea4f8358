/*
 * Maps pairs of component and activity alias to IYXActivityProxy classes, and counts the proxy
 * instances still alive for each component. A static block registers a fixed set of classes when
 * the class loads. register keys each class by the componentName-alias pair from its ComponentInfo
 * annotation. createProxy looks up that key and builds a fresh instance with the no-argument
 * constructor. addRunningProxy and removeRunningProxy must be called in pairs for
 * getRunningProxyCount to be accurate, and those three share one lock on the running map.
 */
package im.yixin.gamesdk.inner.support.activityproxy;

import android.text.TextUtils;

import im.yixin.gamesdk.inner.floatwindow.activity.YXFloatWindowSettingActivity;
import im.yixin.gamesdk.inner.floatwindow.activity.YXFriendListActivity;
import im.yixin.gamesdk.inner.floatwindow.activity.YXGiftCenterActivity;
import im.yixin.gamesdk.inner.floatwindow.activity.YXGiftDetailActivity;
import im.yixin.gamesdk.inner.floatwindow.activity.YXPersonIndexActivity;
import im.yixin.gamesdk.inner.upgrade.activity.YXUpgradeActivity;
import im.yixin.paysdk.paygate.YXPaySuccessActivity;
import im.yixin.sdk.util.SDKLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * YXActivityProxy 工厂类,用于生成 YXActivityProxy<br/>
 * <br/>
 * <p/>
 * 该工厂类用于将组件内 Activity 生命周期与Container Activity 生命周期对应<br/>
 * <br/>
 */
public class YXActivityProxyFactory {

    /**
     * Registered classes keyed by componentName-alias; registering a second class with the same
     * key replaces the first.
     */
    private final static HashMap<String, Class> sProxyClasses = new HashMap<String, Class>();

    /**
     * Live proxies grouped by their componentName(); every access synchronizes on this map.
     */
    private final static HashMap<String, List<IYXActivityProxy>> sRunningProxy = new HashMap<String, List<IYXActivityProxy>>();

    static {
        register(YXFloatWindowSettingActivity.class);
        register(YXFriendListActivity.class);
        register(YXGiftCenterActivity.class);
        register(YXGiftDetailActivity.class);
        register(YXPersonIndexActivity.class);
        register(YXUpgradeActivity.class);
        register(YXPaySuccessActivity.class);
    }

    /**
     * 注册ActivityProxy
     */
    public static void register(Class clazz) {
        // Rejects null classes, classes without ComponentInfo, and classes that do not implement
        // IYXActivityProxy; only a debug log records the failure.
        if (clazz == null || !clazz.isAnnotationPresent(ComponentInfo.class) || !(IYXActivityProxy.class.isAssignableFrom(clazz))) {
            SDKLogger.d(YXActivityProxyFactory.class, String.format("register %s activity proxy failed ", clazz == null ? " null " : clazz.getName()));
            return;
        }
        ComponentInfo info = (ComponentInfo) clazz.getAnnotation(ComponentInfo.class);
        // An empty alias is rejected, but an empty component name is accepted.
        if (info == null || TextUtils.isEmpty(info.alias())) {
            SDKLogger.d(YXActivityProxyFactory.class, String.format("%s activity proxy ComponentInfo is not correct ", clazz.getName()));
            return;
        }
        sProxyClasses.put(buildActivityProxyKey(info), clazz);
    }

    /**
     * 根据组件名和Activity名获取到对应的ActivityProxy<br/>
     *
     * 找不到对应的class或无法实例化时返回null<br/>
     */
    public static IYXActivityProxy createProxy(String componentName, String activityAlias) {
        SDKLogger.d(YXActivityProxyFactory.class, String.format("createProxy activity proxy %s-%s", componentName, activityAlias));
        IYXActivityProxy proxy = null;

        // An unknown pair gives null, and so does a class without an accessible no-argument
        // constructor, after its stack trace is printed.
        Class activityProxyClass = sProxyClasses.get(buildActivityProxyKey(componentName, activityAlias));
        if (activityProxyClass == null) {
            proxy = null;
        } else {
            try {
                proxy = (IYXActivityProxy) activityProxyClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return proxy;
    }

    private static String buildActivityProxyKey(ComponentInfo info) {
        return buildActivityProxyKey(info.componentName(), info.alias());
    }

    public static String buildActivityProxyKey(String componentName, String activityName) {
        // E.g. ("float_windows", "person_index_activity") gives
        // "float_windows-person_index_activity".
        return componentName + "-" + activityName;
    }

    /**
     * 运行ActivityProxy添加<br/>
     *
     * 用于统计当前未销毁的ActivityProxy<br/>
     */
    public static void addRunningProxy(IYXActivityProxy proxy) {
        if (proxy != null) {
            synchronized (sRunningProxy) {
                String componentName = proxy.componentName();
                // A list is created on the first add; the same proxy added twice counts twice.
                List<IYXActivityProxy> proxies = sRunningProxy.get(componentName);
                if (proxies == null) {
                    proxies = new ArrayList<IYXActivityProxy>();
                    sRunningProxy.put(componentName, proxies);
                }
                proxies.add(proxy);
            }
        }
    }

    /**
     * 运行ActivityProxy移除<br/>
     */
    public static void removeRunningProxy(IYXActivityProxy proxy) {
        if (proxy != null) {
            synchronized (sRunningProxy) {
                String componentName = proxy.componentName();
                List<IYXActivityProxy> proxies = sRunningProxy.get(componentName);
                if (proxies != null) {
                    // Removes one matching entry; the emptied list stays in the map and then
                    // counts as 0.
                    proxies.remove(proxy);
                }
            }
        }
    }

    /**
     * 获取该组件名下,运行的ActivityProxy个数<br/>
     */
    public static int getRunningProxyCount(String componentName) {
        synchronized (sRunningProxy) {
            List<IYXActivityProxy> proxies = sRunningProxy.get(componentName);
            // A component never seen returns 0.
            return proxies == null ? 0 : proxies.size();
        }
    }
}
