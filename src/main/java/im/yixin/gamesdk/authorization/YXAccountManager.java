/*
 * Caches the current game account fetched through the YXGameApi and passes each change on to
 * registered listeners. fetchAccount first checks whether tracking statistics are due for upload.
 * Unless a fetch is already running, it then asks the API for account info. The callback stores
 * the result (null on failure), calls api.upgrade on success and notifies every listener.
 * clearAccount also notifies, with null. mGettingAccount keeps account fetches from overlapping,
 * and mUploadTrackTaskKey does the same for statistics uploads.
 */
package im.yixin.gamesdk.authorization;

import android.text.TextUtils;

import im.yixin.gamesdk.api.YXGameApi;
import im.yixin.gamesdk.api.YXGameApiFactory;
import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameStatusCode;
import im.yixin.gamesdk.inner.req.YXGameTaskManager;
import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.gamesdk.inner.support.db.YXSdkDB;
import im.yixin.gamesdk.inner.support.infra.DefaultTaskCallback;
import im.yixin.gamesdk.inner.tasks.UploadTrackEventTask;
import im.yixin.gamesdk.meta.GameAccount;
import im.yixin.gamesdk.util.YXTimeUtil;
import im.yixin.sdk.util.SDKLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class YXAccountManager {

    private String mLastGetAccountTaskKey = "";

    /**
     * Key of the scheduled upload task. It is non-empty while an upload is pending and reset to
     * empty in the task's onFinish, so uploadTrack can tell that an upload is already running.
     */
    private String mUploadTrackTaskKey = "";

    /**
     * Last fetched account; null before the first successful fetch, after a failed fetch and after
     * clearAccount.
     */
    private GameAccount mAccount;

    /**
     * Although the queue is concurrent, add, remove and iteration are also wrapped in synchronized
     * blocks on it, so the contains-then-add in addListener and the notification loop cannot
     * interleave.
     */
    private final ConcurrentLinkedQueue<YXAccountListener> mAccountListeners =
            new ConcurrentLinkedQueue<YXAccountListener>();

    /**
     * True from the start of a request until its callback runs; while it is set, further
     * fetchAccount calls send no new request, and their listeners hear the running request's
     * result.
     */
    private AtomicBoolean mGettingAccount = new AtomicBoolean(false);

    protected YXAccountManager() {
    }

    protected void fetchAccountWithListener(YXAccountListener listener) {
        // The listener is registered before fetching so it hears this fetch's result, or the
        // result of one already in progress.
        addListener(listener);
        fetchAccount();
    }

    protected void fetchAccount() {
        // The upload check runs on every call, even when no new account request is started.
        updateTrackEvents();
        if (!mGettingAccount.get()) {
            final YXGameApi api = YXGameApiFactory.getApiInstance(null);

            try {
                mGettingAccount.set(true);
                api.getAccountInfo(new YXGameCallbackListener<GameAccount>() {

                    @Override
                    public void callback(int resultCode, GameAccount data) {
                        // Cleared before notifying, so a listener that calls fetchAccount from its
                        // callback starts a new request.
                        mGettingAccount.set(false);
                        if (resultCode == YXGameStatusCode.SUCCESS) {
                            mAccount = data;

                            api.upgrade(api.getApplicationContext());
                        } else {
                            mAccount = null;
                        }
                        notifyListeners();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the cached account at once, possibly null, and registers the listener for later
     * changes; it starts no fetch.
     */
    public GameAccount getAccount(YXAccountListener accountListener) {
        addListener(accountListener);
        return mAccount;
    }

    public void addListener(YXAccountListener accountListener) {
        if (accountListener != null) {
            synchronized (mAccountListeners) {
                // Duplicates are ignored so each listener is notified once per change.
                if (mAccountListeners.contains(accountListener)) {
                    // 已经存在
                } else {
                    mAccountListeners.add(accountListener);
                }
            }
        }
    }

    public void clearAccount() {
        // Listeners receive null, just as after a failed fetch.
        mAccount = null;
        // 重置数据
        notifyListeners();
    }

    public void removeListener(YXAccountListener accountListener) {
        synchronized (mAccountListeners) {
            mAccountListeners.remove(accountListener);
        }
    }

    private void notifyListeners() {
        synchronized (mAccountListeners) {
            // A listener may remove itself inside this loop, as YXLoginManager's listeners do; the
            // lock is reentrant and the queue's iterator is weakly consistent, so no
            // ConcurrentModificationException occurs.
            for (YXAccountListener accountListener : mAccountListeners) {
                if (accountListener != null) {
                    accountListener.onAccountChangeListener(mAccount);
                }
            }
        }
    }

    private void updateTrackEvents() {
        long lastTime = YXPref.getLastUploadTrackTime();
        long now = System.currentTimeMillis();
        // Example: if the last upload was at time T, a fetch at T plus 23 hours skips the upload
        // and a fetch at T plus 24 hours starts one.
        if (now - lastTime >= YXTimeUtil.ONE_DAY_OF_MSECS) {
            // 超过24小时才去自动提交统计信息
            uploadTrack();
        }
    }

    public void uploadTrack() {
        if (!TextUtils.isEmpty(mUploadTrackTaskKey)) {
            SDKLogger.d(YXAccountManager.class, "正在push统计信息");
            return;
        }

        UploadTrackEventTask task =
                new UploadTrackEventTask(new DefaultTaskCallback() {

                    @Override
                    public void onFinish(String requestKey, int code, Object attachment) {
                        mUploadTrackTaskKey = "";
                        // The attachment is read as a timestamp. A negative value leaves the last
                        // upload time unchanged, so the next fetch tries again. Statistics up to
                        // that value are cleared either way.
                        long maxTimeStamp = Long.parseLong(String.valueOf(attachment));
                        if (maxTimeStamp >= 0) {
                            YXPref.setLastUploadTrackTime(System.currentTimeMillis());
                        }
                        YXSdkDB.get().clearStatistics(maxTimeStamp);
                    }
                }) {

                    @Override
                    protected String getTaskId() {
                        return getTaskTag();
                    }
                };
        // The returned key stays set until onFinish clears it.
        mUploadTrackTaskKey = YXGameTaskManager.schedule(task);
    }
}
