/*
 * Lazily creates a single named DefaultTaskManager on the first schedule and routes all scheduling
 * and cancellation through it.
 */
package im.yixin.gamesdk.inner.req;

import im.yixin.gamesdk.inner.req.tasks.YXGameGetRequestTask;
import im.yixin.gamesdk.inner.support.infra.DefaultTaskManager;
import im.yixin.gamesdk.inner.support.infra.ManagedTask;
import im.yixin.gamesdk.inner.support.infra.TaskManager;

public class YXGameTaskManager {

    private static TaskManager sTaskManager = null;

    private static void init() {
        sTaskManager = new DefaultTaskManager("YX_Game_Task_Manager");
    }

    public static String schedule(ManagedTask task) {
        // The class lock ensures concurrent first calls create only one manager.
        synchronized (YXGameTaskManager.class) {
            if (sTaskManager == null) {
                init();
            }
        }

        return sTaskManager.schedule(task);
    }

    public static void schedule(YXGameGetRequestTask.Builder<?> builder) {
        // Builds the task from the builder at scheduling time and discards the String that
        // schedule returns.
        schedule(builder.build());
    }

    public static void cancelAll() {
        // Before any schedule there is no manager, so cancelAll does nothing.
        if (sTaskManager != null) {
            sTaskManager.cancelAll();
        }
    }
}
