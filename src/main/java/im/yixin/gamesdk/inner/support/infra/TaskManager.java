package im.yixin.gamesdk.inner.support.infra;

public interface TaskManager {

    /**
     * @param task 任务
     * @return 任务KEY；同KEY任务排队或运行中时不再调度，返回同一KEY
     */
    String schedule(ManagedTask task);

    /**
     * @param taskKey 任务KEY
     */
    void cancel(String taskKey);

    void cancelAll();

    void shutdown();

    /**
     * @return 排队及运行中的任务数
     */
    int count();
}
