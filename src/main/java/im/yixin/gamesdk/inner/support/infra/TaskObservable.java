/*
 * Acts as both observable and observer: each result or progress it receives is passed in turn to
 * every registered observer while holding the mObservers lock, so registering or unregistering
 * waits until delivery ends.
 */
package im.yixin.gamesdk.inner.support.infra;

import android.database.Observable;

/**
 * Fans each result and progress out to every registered observer.
 */
public class TaskObservable extends Observable<TaskObserver> implements TaskObserver {

    @Override
    public void onTaskResult(Task task, Object[] result) {
        synchronized (mObservers) {
            for (TaskObserver observer : mObservers) {
                observer.onTaskResult(task, result);
            }
        }
    }

    @Override
    public void onTaskProgress(Task task, Object[] progress) {
        synchronized (mObservers) {
            for (TaskObserver observer : mObservers) {
                observer.onTaskProgress(task, progress);
            }
        }
    }
}
