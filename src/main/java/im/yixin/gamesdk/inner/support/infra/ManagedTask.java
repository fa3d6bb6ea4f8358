package im.yixin.gamesdk.inner.support.infra;

import im.yixin.sdk.util.SDKLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task that a TaskManager schedules under the key made of its tag and id. It runs onPreExecute
 * then execute, and hands the result to its observers.
 */
public abstract class ManagedTask extends ObservableTask {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private final String mId = String.valueOf(SEQUENCE.incrementAndGet());

    /**
     * @return 任务类别，默认为类名
     */
    protected String getTaskTag() {
        return getClass().getName();
    }

    /**
     * @return 任务ID，默认每个任务实例各不相同
     */
    protected String getTaskId() {
        return mId;
    }

    protected void onPreExecute() {
    }

    /**
     * @param params 运行参数
     * @return 任务结果
     */
    protected abstract Object[] execute(Object[] params);

    @Override
    boolean schedule() {
        if (info.cancelled) {
            return true;
        }
        try {
            onPreExecute();
            notifyTaskResult(execute(info.params));
            return false;
        } catch (RuntimeException e) {
            SDKLogger.e(ManagedTask.class, "task failed: " + info.key, e);
            return true;
        }
    }
}
