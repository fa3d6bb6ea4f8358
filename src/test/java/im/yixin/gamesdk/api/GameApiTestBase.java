package im.yixin.gamesdk.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import im.yixin.gamesdk.authorization.YXLoginManager;
import im.yixin.gamesdk.inner.support.db.YXSdkDB;
import im.yixin.gamesdk.inner.support.infra.TaskFrequencyController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.StandInServer;

/**
 * The game (UnityPlayerActivity) with the SDK started afresh on the server stand-in; the data
 * file's first account (Ada, u1001) signs in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameApiTestBase {

    protected StandInServer server;
    protected Activity game;
    protected YXGameApi api;

    @Before
    public void startGame() throws Exception {
        server = StandInServer.start(0, new File("src/test/resources/standin-data.json"));
        System.setProperty("yx.sdk.server", server.url());
        resetSdk();
        UnityPlayer.sentMessages.clear();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        api = YXGameApiFactory.getApiInstance(game);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("yx.sdk.server");
        resetSdk();
    }

    /**
     * The SDK's singletons, and the frequency rule's last runs (Robolectric starts each test's clock
     * anew), outlive a test: drop them so that the next start is a fresh one.
     */
    protected static void resetSdk() throws Exception {
        if (YXSdkDB.get() != null) {
            YXSdkDB.get().close();
        }
        for (Object[] f : new Object[][]{{YXGameApiFactory.class, "yxGameApi"}, {YXSdkDB.class, "sInstance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field lastRun = TaskFrequencyController.class.getDeclaredField("sLastRun");
        lastRun.setAccessible(true);
        ((Map<?, ?>) lastRun.get(null)).clear();
    }

    /**
     * Signs in with a code that the server issued, as YXEntryActivity does, and waits for the
     * upgrade check that follows (the data file offers a newer package), since a 401 answer, which
     * logs out, cancels what is pending.
     */
    protected void signIn() throws Exception {
        drainStarted();
        api.fetchToken(game, server.authorize(), null);
        waitFor(() -> YXLoginManager.get().getAccount(null) != null && started().peekNextStartedActivity() != null);
    }

    protected static ShadowApplication started() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    protected static void drainStarted() {
        while (started().getNextStartedActivity() != null) {
        }
    }

    /** A listener that records each (code, data) it gets. */
    public static class Calls<T> implements YXGameCallbackListener<T> {
        public final List<Object[]> got = new ArrayList<>();

        @Override
        public void callback(int code, T data) {
            got.add(new Object[]{code, data});
        }

        public Object[] await() throws Exception {
            waitFor(() -> !got.isEmpty());
            return got.get(0);
        }
    }

    /** The first view of this type in the tree, depth first. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10000);
    }

    protected static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            settle();
        }
    }
}
