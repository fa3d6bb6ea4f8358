/*
 * Activity that hosts a game component by passing each lifecycle callback to a proxy object, which
 * the factory picks from the "component_name" and "activity_name" intent extras. onCreate finishes
 * at once if no proxy is found. Otherwise it records the proxy as running, listens for a close
 * broadcast that names its component, and forwards the callback. Every forward goes through
 * proxy(), which ends the activity if the delegate throws. onDestroy unregisters the receiver and
 * removes the proxy from the running set.
 */
package im.yixin.gamesdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import im.yixin.gamesdk.inner.support.activityproxy.IYXActivityProxy;
import im.yixin.gamesdk.inner.support.activityproxy.YXActivityProxyFactory;
import im.yixin.gamesdk.inner.support.activityproxy.YXIntents;
import im.yixin.sdk.util.SDKLogger;

/**
 * 于游戏内启动游戏组件的Activity
 */
public class YXComponentActivity extends Activity {

    /**代理对象*/
    private IYXActivityProxy mProxy;

    /**本Activity启动的组件名*/
    private String mComponentName;

    /**对应的Activity名称*/
    private String mActivityName;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // processIntent sets mProxy and must run before any forward; returning early also skips
        // registering the receiver.
        if (!processIntent()) {
            finish();
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("im.yixin.gamesdk.ACTION_CLOSE_COMPONENT_ACTIVITY");
        // The receiver is registered only after a proxy was found, so onDestroy has to handle an
        // unregister call for a receiver that was never registered.
        registerReceiver(mComponentReceiver, filter);
        // BEHIND gives this activity the same orientation as the activity beneath it in the stack.
        setOrientation();
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onCreate(YXComponentActivity.this, savedInstanceState);
            }
        }, "onCreate");
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onPostCreate(savedInstanceState);
            }
        }, "onPostCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onStart();
            }
        }, "onStart");
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onNewIntent(intent);
            }
        }, "onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onResume();
            }
        }, "onResume");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onPostResume();
            }
        }, "onPostResume");
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onRestoreInstanceState(savedInstanceState);
            }
        }, "onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onSaveInstanceState(outState);
            }
        }, "onSaveInstanceState");
    }

    @Override
    protected void onPause() {
        super.onPause();
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onPause();
            }
        }, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onStop();
            }
        }, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mComponentReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was never registered because processIntent failed
        }
        // If processIntent failed, mProxy is null, so this call throws inside the runnable and
        // proxy() catches it.
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onDestroy(YXComponentActivity.this);
            }
        }, "onDestroy");
        // Pairs with addRunningProxy in processIntent and runs after the proxy has seen onDestroy.
        YXActivityProxyFactory.removeRunningProxy(mProxy);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        proxy(new Runnable() {
            @Override
            public void run() {
                mProxy.onConfigurationChanged(newConfig);
            }
        }, "onConfigurationChanged");
    }

    /**
     * 处理Intent中的数据
     *
     * @return 处理成功返回true, 否则返回false
     */
    private boolean processIntent() {
        Intent intent = getIntent();
        mComponentName = intent.getStringExtra("component_name");
        mActivityName = intent.getStringExtra("activity_name");
        // Either extra may be absent and thus null; a null proxy from the factory is the only
        // failure checked.
        mProxy = YXActivityProxyFactory.createProxy(mComponentName, mActivityName);
        if (mProxy == null) {
            SDKLogger.e(YXComponentActivity.class, "没有找到对应的ActivityProxy");
            return false;
        }
        YXActivityProxyFactory.addRunningProxy(mProxy);
        return true;
    }

    /**
     * 设置屏幕方向
     */
    private void setOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
    }

    /**
     * 执行Runnable中的逻辑
     *
     * @param runnable
     * @param methodName
     */
    private void proxy(final Runnable runnable, String methodName) {
        // A null runnable is skipped without logging.
        if (runnable != null) {
            try {
                // Only Exception is caught; an Error thrown by the delegate propagates to the
                // framework.
                runnable.run();
            } catch (Exception e) {
                // On failure the error is logged with the lifecycle step's name, a close broadcast
                // for this component goes out through YXIntents, and the activity finishes.
                SDKLogger.e(YXComponentActivity.class, "Proxy " + methodName, e);
                YXIntents.closeComponentBroadcast(this, mComponentName);
                finish();
            }
        }
    }

    /**
     * 接收关闭Component的广播
     */
    private BroadcastReceiver mComponentReceiver = new BroadcastReceiver() {
        // Finishes only when the broadcast names this activity's component; other close broadcasts
        // are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SDKLogger.i(YXComponentActivity.class, "onReceive action : " + action);
            if (TextUtils.equals(action, "im.yixin.gamesdk.ACTION_CLOSE_COMPONENT_ACTIVITY")) {
                String componentName = intent.getStringExtra("component_name");
                // TextUtils.equals treats two nulls as equal, so a close broadcast without the
                // extra also closes an activity whose own component name is null.
                if (TextUtils.equals(componentName, mComponentName)) {
                    finish();
                }
            }
        }
    };
}
