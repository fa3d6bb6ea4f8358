/*
 * Builds one shared YXGameApiImpl from the first context passed in, using double-checked locking
 * on a volatile field, so later calls get that same instance whatever context they pass.
 */
package im.yixin.gamesdk.api;

import android.content.Context;

public final class YXGameApiFactory {

    private volatile static YXGameApi yxGameApi = null;

    private YXGameApiFactory() {}

    /**
     * 获取易信 Api 接口的实例
     *
     * @param context app的Context即可，不能为空
     * @return 与易信交互的易信实例
     */
    public static YXGameApi getApiInstance(final Context context) {
        if (yxGameApi == null) {
            synchronized (YXGameApiFactory.class) {
                if (yxGameApi == null) {
                    yxGameApi = new YXGameApiImpl(context);
                }
            }
        }

        return yxGameApi;
    }

}
