/*
 * Tracks every registered TaskManager through weak references, so registration does not keep a
 * manager alive, and offers a shutdown-and-wait sequence. waitAll shuts each live manager down,
 * then polls on the shared Handler until every live manager reports a count() of zero or the
 * attempt limit is reached, and then runs the done callback. Cleared references are pruned
 * whenever the list is walked.
 */
package im.yixin.gamesdk.inner.support.infra;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TaskManagerRegistry {

    private static List<WeakReference<TaskManager>> managers = new ArrayList<WeakReference<TaskManager>>();

    /**
     * @param manager 任务管理类
     */
    public static void register(TaskManager manager) {
        synchronized (managers) {
            managers.add(new WeakReference<TaskManager>(manager));
        }
    }

    /**
     * @param context 上下文
     * @param done 任务结束回调
     * @param max 最大等待次数
     * @param interval 每次间隔
     */
    public static void waitAll(final Context context, final Runnable done,
            final int max, final int interval) {
        // The managers stay registered, so idle() waits for the tasks they still hold.
        cancelAll(false);

        Handlers.sharedHandler(context).postDelayed(new Runnable() {

            int count;

            @Override
            public void run() {
                // Because of the short-circuit, count does not rise on a check that finds
                // everything idle. With max 3, the checks at count 0, 1 and 2 fail, and the fourth
                // check runs done about four intervals after the call, even if tasks remain.
                if (idle() || count++ >= max) {
                    done.run();
                    return;
                }

                Handlers.sharedHandler(context).postDelayed(this, interval);
            }
        }, interval);
    }

    /**
     * @param remove 是否移除
     */
    private static void cancelAll(boolean remove) {
        synchronized (managers) {
            for (int i = 0; i < managers.size(); i++) {
                TaskManager manager = managers.get(i).get();

                if (manager != null) {
                    manager.shutdown();
                } else {
                    // Decrementing i after the removal keeps the next element from being skipped.
                    managers.remove(i--);
                }
            }

            if (remove) {
                managers.clear();
            }
        }
    }

    /**
     * @return 是否空闲状态
     */
    private static boolean idle() {
        synchronized (managers) {
            for (int i = 0; i < managers.size(); i++) {
                TaskManager manager = managers.get(i).get();

                if (manager != null) {
                    // Returns at the first busy manager, so dead references after it are left for
                    // a later pass.
                    if (manager.count() > 0) {
                        return false;
                    }
                } else {
                    managers.remove(i--);
                }
            }

            return true;
        }
    }
}
