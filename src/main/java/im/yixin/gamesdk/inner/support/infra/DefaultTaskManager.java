/*
 * Schedules tasks by key. If another task already holds the key, schedule returns that task
 * instead of running a second one; otherwise the worker runs the task on the named TaskExecutor at
 * its priority. A key is freed again when the worker's execute callback unregisters the finished
 * task or when unschedule flags and unregisters it.
 */
package im.yixin.gamesdk.inner.support.infra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Keeps each queued or running task under its key (tag#id), runs it through an AbstractTaskWorker on
 * its own TaskExecutor, and forgets it once it has run or has been cancelled.
 */
public class DefaultTaskManager implements TaskManager, TaskScheduler {

    private final TaskRegistry registry = new Registry();

    private final TaskExecutor executor;

    /**
     * getTaskHost wraps the executor per task, so the worker's plain Executor calls carry
     * task.info.priority.
     */
    private final AbstractTaskWorker worker = new AbstractTaskWorker() {

        @Override
        protected Executor getTaskHost(final Task task) {
            return new Executor() {

                @Override
                public void execute(Runnable command) {
                    executor.execute(command, task.info.priority);
                }
            };
        }
    };

    public DefaultTaskManager(String name) {
        executor = new TaskExecutor(name);
        worker.setExecuteCallback(new AbstractTaskWorker.ExecuteCallback() {

            @Override
            public void onExecuted(Task task, boolean failed) {
                registry.unregister(task);
            }
        });
        TaskManagerRegistry.register(this);
    }

    @Override
    public String schedule(ManagedTask task) {
        // Tag "gift" with id 7 gives the key "gift#7"; a second schedule with the same tag and id
        // returns that key without running the new task.
        String key = task.getTaskTag() + "#" + task.getTaskId();
        return schedule(false, key, task).info.key;
    }

    @Override
    public void cancel(String taskKey) {
        Task task = scheduled(taskKey);
        if (task != null) {
            unschedule(task);
        }
    }

    @Override
    public void shutdown() {
        cancelAll();
        executor.shutdown();
    }

    @Override
    public Task schedule(boolean elevate, String taskId, Task task, Object... settings) {
        task.info.key = taskId;
        Task registered = registry.register(task);
        if (registered != task) {
            return registered;
        }
        task.info.params = settings;
        // elevate must raise the priority before execute, because getTaskHost reads it when the
        // task reaches the executor.
        if (elevate) {
            task.info.priority = Priority.PRIORITY_HIGHEST;
        }
        worker.execute(task);
        return task;
    }

    @Override
    public void reschedule(Task task) {
        // Clearing cancelled first keeps DefaultTask's cancelled check from dropping the
        // rescheduled task's result.
        task.info.cancelled = false;
        if (registry.register(task) == task) {
            worker.execute(task);
        }
    }

    @Override
    public void unschedule(Task task) {
        // Nothing here interrupts a task that has already started; DefaultTask drops the result of
        // a cancelled one.
        task.info.cancelled = true;
        registry.unregister(task);
    }

    @Override
    public Task scheduled(String taskId) {
        return registry.query(taskId);
    }

    @Override
    public void cancelAll() {
        // queryAll returns a copy, so unregistering inside the loop does not disturb the map.
        for (Task task : registry.queryAll()) {
            unschedule(task);
        }
    }

    @Override
    public int count() {
        return registry.count();
    }

    private static class Registry implements TaskRegistry {

        private final Map<String, Task> tasks = new LinkedHashMap<String, Task>();

        @Override
        public synchronized Task register(Task task) {
            Task existing = tasks.get(task.info.key);
            if (existing != null) {
                return existing;
            }
            tasks.put(task.info.key, task);
            return task;
        }

        @Override
        public synchronized boolean registered(Task task) {
            return tasks.get(task.info.key) == task;
        }

        @Override
        public synchronized Task query(String taskKey) {
            return tasks.get(taskKey);
        }

        @Override
        public synchronized Collection<Task> queryAll() {
            return new ArrayList<Task>(tasks.values());
        }

        @Override
        public synchronized Task unregister(Task task) {
            // The task is removed only while its key still maps to this very task, so an older
            // task finishing late cannot evict a newer one registered under the same key.
            return registered(task) ? tasks.remove(task.info.key) : null;
        }

        @Override
        public synchronized int count() {
            return tasks.size();
        }
    }
}
