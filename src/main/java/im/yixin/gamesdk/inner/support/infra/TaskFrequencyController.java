package im.yixin.gamesdk.inner.support.infra;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a task only when no task with the same tag ran within the given interval.
 */
public class TaskFrequencyController {

    public interface VoidControllableTask {

        String tag();

        void run();
    }

    private static final Map<String, Long> sLastRun = new HashMap<String, Long>();

    /**
     * @param task 任务
     * @param interval 最小间隔（毫秒）
     */
    public static void runTask(VoidControllableTask task, long interval) {
        long now = SystemClock.elapsedRealtime();
        synchronized (sLastRun) {
            Long last = sLastRun.get(task.tag());
            if (last != null && now - last < interval) {
                return;
            }
            sLastRun.put(task.tag(), now);
        }
        task.run();
    }
}
