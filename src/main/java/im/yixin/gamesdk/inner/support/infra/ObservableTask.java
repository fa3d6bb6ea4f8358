/*
 * Adds observer notification to a Task. Each instance owns its own TaskObservable, and subclasses
 * call the two notify methods to forward result or progress arrays, tagged with this task, to
 * whichever observers are registered at that moment.
 */
package im.yixin.gamesdk.inner.support.infra;

public abstract class ObservableTask extends Task {

    private TaskObservable observable = new TaskObservable();

    /**
     * @param observer 任务执行过程的观察类
     */
    public void registerObserver(TaskObserver observer) {
        observable.registerObserver(observer);
    }

    /**
     * @param observer 任务执行过程的观察类
     */
    public void unregisterObserver(TaskObserver observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * <p>通知结果。</p>
     * @param result 任务结果
     */
    protected final void notifyTaskResult(Object[] result) {
        observable.onTaskResult(this, result);
    }

    /**
     * <p>通知进度。</p>
     * @param progress 任务进度
     */
    protected final void notifyTaskProgress(Object[] progress) {
        observable.onTaskProgress(this, progress);
    }
}
