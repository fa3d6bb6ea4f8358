/*
 * Gives the pay code one process-wide task manager. The first schedule call creates it under the
 * class lock, and later calls reuse it. Each schedule returns the task manager's id string for the
 * task, and cancelTask takes that id to cancel it.
 */
package im.yixin.paysdk.paygate;

import im.yixin.gamesdk.inner.support.infra.DefaultTaskManager;
import im.yixin.gamesdk.inner.support.infra.ManagedTask;
import im.yixin.gamesdk.inner.support.infra.TaskManager;
import im.yixin.paysdk.paygate.req.YXPayGetRequestTask;

public class YXPayTaskManager {
    private static TaskManager sTaskManager = null;

    private static void init() {
        sTaskManager = new DefaultTaskManager("Pay_Task_Manager");
    }

    public static String schedule(ManagedTask task) {
        synchronized (YXPayTaskManager.class) {
            // The null check and init share the class lock, so concurrent first calls create only
            // one manager.
            if (sTaskManager == null) {
                init();
            }
        }
        return sTaskManager.schedule(task);
    }

    public static String schedule(YXPayGetRequestTask.Builder builder) {
        // Builds the request task and schedules it through the overload above.
        return schedule(builder.build());
    }

    public static void cancelTask(String taskId) {
        sTaskManager.cancel(taskId);
    }
}
