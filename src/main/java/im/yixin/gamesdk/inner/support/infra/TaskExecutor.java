/*
 * Runs commands on a pool of three named background threads, wrapping each in an Entry that
 * carries its priority and the next sequence number. Commands that wait in the priority queue
 * start by higher priority first, and among equal priorities in submission order. Idle core
 * threads end after sixty seconds. The static immediate executor instead runs each command on the
 * caller's thread.
 */
package im.yixin.gamesdk.inner.support.infra;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task manager's own background threads. Queued tasks start by priority, then in order of
 * arrival.
 */
public class TaskExecutor implements Executor {

    /** Runs each runnable on the calling thread. */
    public static final Executor IMMEDIATE_EXECUTOR = new Executor() {

        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private static final int THREADS = 3;

    private final AtomicInteger mSequence = new AtomicInteger();

    private final ThreadPoolExecutor mPool;

    public TaskExecutor(final String name) {
        // Core and maximum size are both three, so the pool never grows past three threads, and
        // with the unbounded queue later commands wait there instead.
        mPool = new ThreadPoolExecutor(THREADS, THREADS, 60, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {

                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are named after the constructor argument plus a counter, so the
                        // name "io" gives "io#1", "io#2" and "io#3".
                        return new Thread(r, name + "#" + count.incrementAndGet());
                    }
                });
        mPool.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable command) {
        execute(command, Priority.DEFAULT_PRIORITY);
    }

    /**
     * @param command 可执行的任务
     * @param priority 优先级，见 {@link Priority}
     */
    public void execute(Runnable command, int priority) {
        mPool.execute(new Entry(command, priority, mSequence.incrementAndGet()));
    }

    public void shutdown() {
        mPool.shutdown();
    }

    private static class Entry implements Runnable, Comparable<Entry> {

        final Runnable command;
        final int priority;
        final int sequence;

        Entry(Runnable command, int priority, int sequence) {
            this.command = command;
            this.priority = priority;
            this.sequence = sequence;
        }

        @Override
        public void run() {
            command.run();
        }

        @Override
        public int compareTo(Entry other) {
            if (priority != other.priority) {
                // A higher priority value sorts first: priority 5 against 0 returns -1, so the 5
                // leaves the queue earlier, and ties fall back to the sequence.
                return priority > other.priority ? -1 : 1;
            }
            return sequence < other.sequence ? -1 : (sequence == other.sequence ? 0 : 1);
        }
    }
}
