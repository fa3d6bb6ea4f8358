package im.yixin.gamesdk.inner.req;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Test server for HTTP answers the server stand-in does not give: each path answers a fixed
 * status and body; a path in {@link #slow} waits for {@link #release} first.
 */
public class TestHttp {
    public final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    public final List<String> slow = new CopyOnWriteArrayList<>();
    /** "METHOD uri body" of each request received, and "done uri" once it has been answered */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    public TestHttp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            log.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + read(ex.getRequestBody()));
            try {
                if (slow.contains(path)) {
                    release.await();
                }
            } catch (InterruptedException ignored) {
            }
            Object[] route = routes.getOrDefault(path, new Object[]{404, ""});
            byte[] body = ((String) route[1]).getBytes("UTF-8");
            ex.sendResponseHeaders((Integer) route[0], body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
            log.add("done " + ex.getRequestURI());
        });
        server.start();
        System.setProperty("yx.sdk.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public TestHttp route(String path, int status, String body) {
        routes.put(path, new Object[]{status, body});
        return this;
    }

    public long count(String prefix) {
        return log.stream().filter(s -> s.startsWith(prefix)).count();
    }

    public void stop() {
        release.countDown();
        server.stop(0);
        System.clearProperty("yx.sdk.server");
    }

    /** Runs the main looper until cond holds, for at most five seconds. */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Runs the main looper for a while, so that an answer that should not come would have come. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
