package im.yixin.gamesdk.inner.support.infra;

public interface TaskScheduler {

    /**
     * @param elevate 是否提升优先级
     * @param taskId 任务ID
     * @param task 任务
     * @param settings 运行参数
     * @return 任务
     */
    Task schedule(boolean elevate, String taskId, Task task, Object... settings);

    /**
     * @param task 任务
     */
    void reschedule(Task task);

    /**
     * @param task 任务
     */
    void unschedule(Task task);

    /**
     * @param taskId 任务ID
     * @return 任务
     */
    Task scheduled(String taskId);

    void cancelAll();

    /**
     * @return 运行任务数
     */
    int count();
}
