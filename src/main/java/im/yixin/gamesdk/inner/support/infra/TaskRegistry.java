package im.yixin.gamesdk.inner.support.infra;

import java.util.Collection;

/**
 * Bookkeeping of tasks by key, kept separate from their scheduling in TaskScheduler.
 */
public interface TaskRegistry {

    /**
     * @param task 任务
     * @return 任务
     */
    Task register(Task task);

    /**
     * @param task 任务
     * @return 是否已注册
     */
    boolean registered(Task task);

    /**
     * @param taskKey 任务KEY
     * @return 已注册任务
     */
    Task query(String taskKey);

    /**
     * @return 已注册任务列表
     */
    Collection<Task> queryAll();

    /**
     * @param task 任务
     * @return 反注册任务
     */
    Task unregister(Task task);

    /**
     * @return 注册任务数
     */
    int count();
}
