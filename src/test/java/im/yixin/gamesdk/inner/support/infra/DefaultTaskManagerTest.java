/*
 * Tests DefaultTaskManager and TaskManagerRegistry. Gated tasks block on one shared latch, so they
 * stay running while count, cancel and cancelAll are checked, and opening the gate lets them
 * finish. Each finished task adds "code data" to finished through its callback, and each started
 * task adds its id to ran, so tests can tell queued, running, cancelled and completed tasks apart.
 * tearDown opens the gate before shutdown so that no worker stays blocked. The registry test swaps
 * the static manager list for one holding a fake manager whose count the test controls.
 */
package im.yixin.gamesdk.inner.support.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.yixin.gamesdk.inner.req.TestHttp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultTaskManagerTest {
    /**
     * A fresh manager for each test instance, shut down in tearDown.
     */
    private final DefaultTaskManager manager = new DefaultTaskManager("test");
    private final CountDownLatch gate = new CountDownLatch(1);
    private final List<String> ran = new CopyOnWriteArrayList<>();
    private final List<String> finished = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        gate.countDown();
        manager.shutdown();
    }

    /** Waits at the gate, then answers {200, id}; id "boom" throws instead. */
    private class Gated extends DefaultTask {
        private final String id;

        Gated(String id) {
            // The callback's action argument is ignored; only the code and data are recorded.
            super((action, code, data) -> finished.add(code + " " + data));
            this.id = id;
        }

        @Override
        protected String getTaskId() {
            return id;
        }

        @Override
        protected Object[] execute(Object[] params) {
            ran.add(id);
            // "boom" throws before reaching the gate, so it fails at once without blocking.
            if ("boom".equals(id)) {
                throw new IllegalStateException(id);
            }
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return new Object[]{200, id};
        }
    }

    @Test
    public void countHoldsQueuedAndRunningAndCancelStopsAQueuedTask() throws Exception {
        String queued = null;
        // Schedules four tasks. The test expects three to start and the fourth to wait its turn;
        // queued keeps the fourth key.
        for (String id : new String[]{"a", "b", "c", "queued"}) {
            queued = manager.schedule(new Gated(id));
        }
        TestHttp.await(() -> ran.size() == 3);
        // count includes both the three running tasks and the one still queued.
        assertEquals(4, manager.count());
        manager.cancel(queued);
        assertEquals(3, manager.count());
        gate.countDown();
        // Only the three running tasks report; the cancelled one never calls its callback.
        TestHttp.await(() -> finished.size() == 3 && manager.count() == 0);
        TestHttp.settle();
        assertFalse(ran.contains("queued"));
    }

    @Test
    public void cancelAllDropsEveryAnswer() throws Exception {
        manager.schedule(new Gated("a"));
        manager.schedule(new Gated("b"));
        TestHttp.await(() -> ran.size() == 2);
        // Both tasks are still blocked, yet count drops to 0 at once, and their later results must
        // be dropped.
        manager.cancelAll();
        assertEquals(0, manager.count());
        gate.countDown();
        TestHttp.settle();
        assertTrue(finished.isEmpty());
    }

    @Test
    public void waitAllRunsDoneOnlyOnceTheShutDownManagersAreIdle() throws Exception {
        // alone in the registry, so that no other test's manager is shut down
        Field field = TaskManagerRegistry.class.getDeclaredField("managers");
        field.setAccessible(true);
        Object others = field.get(null);
        field.set(null, new ArrayList<>());
        // A one-element array, so the anonymous manager's count can be changed from the test.
        int[] running = {1};
        TaskManager busy = new TaskManager() {
            public String schedule(ManagedTask task) { return null; }
            public void cancel(String taskKey) { }
            public void cancelAll() { }
            public void shutdown() { }
            public int count() { return running[0]; }
        };
        try {
            TaskManagerRegistry.register(busy);
            List<String> done = new ArrayList<>();
            // done may run only after every registered manager reports a count of 0; busy reports
            // 1 until the test changes it.
            TaskManagerRegistry.waitAll(RuntimeEnvironment.getApplication(), () -> done.add("done"), 10, 100);
            // 350 ms of looper time with busy still counting 1 must not run done.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
            assertTrue(done.isEmpty());
            running[0] = 0;
            // Once the count is 0, another 100 ms of looper time lets done run exactly once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(List.of("done"), done);
        } finally {
            field.set(null, others);
        }
    }

    @Test
    public void aTaskThatThrowsFreesItsKey() throws Exception {
        // The throwing task still leaves the manager, so count returns to 0 and the same id can be
        // scheduled again under the same key and actually runs a second time.
        String key = manager.schedule(new Gated("boom"));
        TestHttp.await(() -> manager.count() == 0);
        assertEquals(key, manager.schedule(new Gated("boom")));
        TestHttp.await(() -> ran.size() == 2);
    }
}
