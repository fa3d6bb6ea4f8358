package im.yixin.gamesdk.inner.support.infra;

/**
 * A unit of work run by an AbstractTaskWorker; info holds how and under which key it runs.
 */
public abstract class Task {

    public static class Info {
        /** true: runs on the manager's executor; false: on the caller's thread */
        public boolean background = true;

        public int priority = Priority.DEFAULT_PRIORITY;

        /** key under which the task is registered */
        public String key;

        /** arguments handed to the task when it runs */
        public Object[] params;

        /** set when the task is cancelled; a cancelled task neither runs nor delivers */
        public volatile boolean cancelled;
    }

    public final Info info = new Info();

    /**
     * <p>运行任务。</p>
     * @return 是否失败（被取消或出错）
     */
    abstract boolean schedule();
}
