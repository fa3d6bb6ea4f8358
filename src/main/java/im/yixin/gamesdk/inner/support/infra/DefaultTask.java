/*
 * Bridges ManagedTask results to a callback: the constructor registers an observer that reposts
 * each result to the shared handler. The cancelled flag and the current callback are read only
 * when that post runs.
 */
package im.yixin.gamesdk.inner.support.infra;

/**
 * Managed task whose result {Integer code, Object data} reaches its DefaultTaskCallback on the
 * main thread, unless the task was cancelled first.
 */
public abstract class DefaultTask extends ManagedTask {

    private DefaultTaskCallback mCallback;

    public DefaultTask() {
        registerObserver(new TaskObserver() {

            @Override
            public void onTaskResult(Task task, final Object[] result) {
                Handlers.sharedHandler().post(new Runnable() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        // Reading the callback and the cancelled flag at run time means a
                        // setCallback or cancel made between result and post still takes effect;
                        // result[0] must be an Integer.
                        DefaultTaskCallback callback = mCallback;
                        if (!info.cancelled && callback != null) {
                            callback.onFinish(info.key, (Integer) result[0], result[1]);
                        }
                    }
                });
            }

            @Override
            public void onTaskProgress(Task task, Object[] progress) {
            }
        });
    }

    public DefaultTask(DefaultTaskCallback callback) {
        this();
        mCallback = callback;
    }

    public void setCallback(DefaultTaskCallback callback) {
        mCallback = callback;
    }
}
