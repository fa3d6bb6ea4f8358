package im.yixin.gamesdk.inner.support.activityproxy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Activity 生命周期接口<br/>
 * <br/>
 * 用于发生在SDK Activity 上的某些生命周期行为, 通过注解 ComponentInfo 和 YXActivityProxyFactory 与组件内 Activity 保持一致<br/>
 * <br/>
 */
public interface IYXActivityProxy {

    /**
     * 获取组件名称<br/>
     * @return 获取当前Proxy对应的组件名称
     */
    String componentName();

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    void onCreate(Activity activity, Bundle savedInstanceState);

    /**
     * @see android.app.Activity#onPostCreate(android.os.Bundle)
     */
    void onPostCreate(Bundle savedInstanceState);

    /**
     * @see android.app.Activity#onStart()
     */
    void onStart();

    /**
     * @see android.app.Activity#onResume()
     */
    void onResume();

    /**
     * @see android.app.Activity#onPostResume()
     */
    void onPostResume();

    /**
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    void onRestoreInstanceState(Bundle savedInstanceState);

    /**
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    void onSaveInstanceState(Bundle outState);

    /**
     * @see android.app.Activity#onPause()
     */
    void onPause();

    /**
     * @see android.app.Activity#onStop()
     */
    void onStop();

    /**
     * @see android.app.Activity#onDestroy()
     */
    void onDestroy(Activity activity);

    /**
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    void onNewIntent(Intent intent);

    /**
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    void onConfigurationChanged(Configuration newConfig);

    /**
     * 更新DecorView的显示状态
     * @param isShown DecorView显示还是隐藏
     */
    void updateDecorView(boolean isShown);
}
