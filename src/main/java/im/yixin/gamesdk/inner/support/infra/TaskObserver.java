/*
 * Receives result and progress arrays from a task, tagged with that task.
 */
package im.yixin.gamesdk.inner.support.infra;

public interface TaskObserver {

    void onTaskResult(Task task, Object[] result);

    void onTaskProgress(Task task, Object[] progress);
}
