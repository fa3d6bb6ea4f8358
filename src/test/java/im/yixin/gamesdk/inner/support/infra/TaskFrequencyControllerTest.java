/*
 * Checks that the float window's friend and gift fetches are rate limited by
 * TaskFrequencyController once their data is cached. TestHttp serves one friend and one gift.
 * fetchBoth starts both fetches, waits for the running answer total and then settles, so an extra
 * callback would fail the assertion. The server log counts show how many requests were sent as the
 * Robolectric clock is moved forward. Because sLastRun is static, setUp empties it first;
 * otherwise runs recorded by earlier tests would hold back the first fetch here.
 */
package im.yixin.gamesdk.inner.support.infra;

import static org.junit.Assert.assertEquals;

import im.yixin.gamesdk.api.YXGameApiFactory;
import im.yixin.gamesdk.inner.floatwindow.YXFloatWindowDataManager;
import im.yixin.gamesdk.inner.req.TestHttp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TaskFrequencyControllerTest {
    private static final String FRIENDS = "GET /api/friend/list";
    private static final String GIFTS = "GET /api/gift/list";
    private TestHttp http;
    private final AtomicInteger answers = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The last run times are process-wide; forget those left by other tests.
        Field last = TaskFrequencyController.class.getDeclaredField("sLastRun");
        last.setAccessible(true);
        ((Map<?, ?>) last.get(null)).clear();
        YXGameApiFactory.getApiInstance(RuntimeEnvironment.getApplication());
        http = new TestHttp()
                .route("/api/friend/list", 200, "{\"code\":200,\"list\":["
                        + "{\"accountId\":\"f1\",\"nick\":\"a\",\"icon\":\"i\",\"ingame\":true}]}")
                .route("/api/gift/list", 200, "{\"code\":200,\"giftList\":[{\"id\":1,\"name\":\"g\"}]}");
    }

    @After
    public void tearDown() {
        http.stop();
    }

    /**
     * expectedAnswers is a running total across calls, not the number expected from this call.
     */
    private void fetchBoth(YXFloatWindowDataManager data, int expectedAnswers) throws Exception {
        data.fetchGameFriends((code, list) -> answers.incrementAndGet());
        data.fetchGift((code, list) -> answers.incrementAndGet());
        TestHttp.await(() -> answers.get() == expectedAnswers);
        TestHttp.settle();
        assertEquals(expectedAnswers, answers.get());
    }

    @Test
    public void friendAndGiftFetchesRunOncePerTenMinutesOnceCached() throws Exception {
        YXFloatWindowDataManager data = new YXFloatWindowDataManager();
        fetchBoth(data, 2);   // empty caches: sent at once
        fetchBoth(data, 4);   // cached, first run under the rule
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        // A skipped fetch calls no callback at all, so the total stays 4.
        fetchBoth(data, 4);   // within ten minutes: neither is sent
        // Only the first two rounds reached the server.
        assertEquals(2, http.count(FRIENDS));
        assertEquals(2, http.count(GIFTS));
        // This brings the total to ten minutes since the second round, which the rule accepts as
        // time for a new run.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        fetchBoth(data, 6);
        assertEquals(3, http.count(FRIENDS));
        assertEquals(3, http.count(GIFTS));
    }
}
