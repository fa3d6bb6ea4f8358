/*
 * Runs the game request tasks end to end against a local TestHttp server, whose constructor points
 * the "yx.sdk.server" property at its own port. Each test registers canned routes, schedules a GET
 * or POST task through YXGameTaskManager, and then waits with TestHttp.await, which idles the
 * Robolectric main looper so that callbacks posted there are delivered. Listener events go into
 * heard and keyed answers go into answers; both are concurrent collections, because server threads
 * and the test thread both touch shared state. http.log shows what was actually sent. tearDown
 * stops the server, which also releases any held slow request and clears the property.
 */
package im.yixin.gamesdk.inner.req;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import im.yixin.gamesdk.api.YXGameApiFactory;
import im.yixin.gamesdk.api.YXGameCallbackListener;
import im.yixin.gamesdk.api.YXGameRequestListener;
import im.yixin.gamesdk.inner.req.parser.YXDefaultParser;
import im.yixin.gamesdk.inner.req.tasks.YXGameGetRequestTask;
import im.yixin.gamesdk.inner.req.tasks.YXGamePostRequestTask;
import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.paysdk.paygate.meta.YXPayResult;
import im.yixin.paysdk.paygate.req.YXPayRequest;
import im.yixin.paysdk.paygate.req.YXPayRequestManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YXGameRequestTaskTest {
    /**
     * The routes below use paths of the form /api/t/<name>, so the tests expect get(name) to reach
     * the server at exactly that path.
     */
    private static final String API = YXGameRequest.GAME_API_URL + "/t/";
    private TestHttp http;
    /**
     * Keeps listener events in arrival order, so a test can check that "pre" came before the
     * answer.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Name to "code data" for listeners built by into; lets tests that schedule several tasks
     * assert the whole set at once.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // Sets up the SDK API instance for the test application before any task is scheduled.
        YXGameApiFactory.getApiInstance(RuntimeEnvironment.getApplication());
        http = new TestHttp();
    }

    @After
    public void tearDown() {
        http.stop();
    }

    /**
     * Identity parser: a success hands the raw "info" text to the callback. A failure hands over
     * "ERR", so assertions can tell a failure from real data.
     */
    private static final YXDefaultParser<String> PARSER = new YXDefaultParser<String>() {
        @Override
        public String parseResult(String result) {
            return result;
        }

        @Override
        public String errorResult() {
            return "ERR";
        }
    };

    /** Records "pre" and "code data" with whether each came on the main thread. */
    private YXGameRequestListener<String> listener() {
        return new YXGameRequestListener<String>() {
            @Override
            public void onPreRequest() {
                heard.add("pre " + onMain());
            }

            @Override
            public void callback(int code, String data) {
                heard.add(code + " " + data + " " + onMain());
            }
        };
    }

    /**
     * True only when called on the main looper's thread.
     */
    private static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Records "code data" under name. */
    private YXGameCallbackListener<String> into(final String name) {
        return (code, data) -> answers.put(name, code + " " + data);
    }

    /**
     * A builder with no callback yet. Callers add one and pass either the builder itself or its
     * build() result to schedule.
     */
    private YXGameGetRequestTask.Builder<String> get(String path) {
        return new YXGameGetRequestTask.Builder<String>().url(API + path).infoKey("info").parser(PARSER);
    }

    @Test
    public void getAnswerReachesListenerOnMainThreadWithCode0() throws Exception {
        http.route("/api/t/ok", 200, "{\"code\":200,\"info\":{\"a\":1}}");
        // The params are a mutable HashMap copy of the immutable singleton map, and the sent query
        // later also carries access_token.
        YXGameTaskManager.schedule(get("ok").params(new HashMap<>(Collections.singletonMap("k", "v")))
                .callback(listener()));
        TestHttp.await(() -> heard.size() == 2);
        // A body code of 200 reaches the listener as code 0, with the "info" object as text, and
        // both events arrive on the main thread.
        assertEquals(List.of("pre true", "0 {\"a\":1} true"), heard);
        // The log entry is "GET <uri with query> <body>", so element 1 after splitting on spaces
        // is the request URI.
        Uri sent = Uri.parse(http.log.get(0).split(" ")[1]);
        assertEquals("v", sent.getQueryParameter("k"));
        assertTrue(sent.getQueryParameterNames().contains("access_token"));
    }

    @Test
    public void postSendsFormAndBodyCode1IsSuccess() throws Exception {
        // A body code of 1 is also treated as success, so the callback below sees 0.
        http.route("/api/t/post", 200, "{\"code\":1,\"info\":\"x\"}");
        YXGamePostRequestTask.Builder<String> b = new YXGamePostRequestTask.Builder<>();
        b.url(API + "post").params(new HashMap<>(Collections.singletonMap("k", "v é")))
                .infoKey("info").parser(PARSER).callback(into("post"));
        YXGameTaskManager.schedule(b.build());
        TestHttp.await(() -> answers.containsKey("post"));
        assertEquals("0 x", answers.get("post"));
        // The POST body is form-encoded UTF-8: the space becomes "+" and é becomes its two bytes
        // C3 A9, giving k=v+%C3%A9.
        assertTrue(http.log.get(0), http.log.get(0).startsWith("POST /api/t/post ")
                && http.log.get(0).contains("k=v+%C3%A9"));
    }

    @Test
    public void failuresReachListenerWithTheirCodeAndTheParsersErrorResult() throws Exception {
        // Four kinds of failure: an error code in a valid body, truncated JSON, a body that is not
        // JSON, and an HTTP 500 status.
        http.route("/api/t/busy", 200, "{\"code\":503,\"info\":\"x\"}")
                .route("/api/t/broken", 200, "{\"code\":200,\"info\"")
                .route("/api/t/notobject", 200, "hello")
                .route("/api/t/http500", 500, "oops");
        // The order of scheduling does not matter, because each answer is stored under its own
        // name.
        for (String path : http.routes.keySet()) {
            String name = path.substring("/api/t/".length());
            YXGameTaskManager.schedule(get(name).callback(into(name)));
        }
        TestHttp.await(() -> answers.size() == 4);
        // A body code (503) and an HTTP status (500) pass through unchanged, broken JSON gives 4,
        // and a non-object gives 400; the data is always the parser's errorResult.
        assertEquals(Map.of("busy", "503 ERR", "broken", "4 ERR",
                "notobject", "400 ERR", "http500", "500 ERR"), answers);
    }

    @Test
    public void http401LogsOutBeforeTheListenerHearsIt() throws Exception {
        // A token is stored first so the callback can show whether it has been removed.
        YXPref.saveTokenEntry("{\"access_token\":\"t\"}");
        http.route("/api/t/auth", 401, "");
        YXGameTaskManager.schedule(get("auth").callback((code, data) ->
                answers.put("auth", code + " " + data + " " + YXPref.getTokenEntry())));
        TestHttp.await(() -> answers.containsKey("auth"));
        // "null" shows the token entry was already cleared when the listener ran.
        assertEquals("401 ERR null", answers.get("auth"));
    }

    @Test
    public void duplicateKeyIsScheduledOnceAndGivesTheSameKey() throws Exception {
        // route returns the server, so the path can be marked slow in the same chain; the answer
        // is then held until release.
        http.route("/api/t/slow", 200, "{\"code\":200,\"info\":\"x\"}").slow.add("/api/t/slow");
        Map<String, String> params = Collections.singletonMap("k", "v");
        String first = YXGameTaskManager.schedule(get("slow").params(new HashMap<>(params))
                .callback(into("first")).build());
        // The first request must already be held at the server before the duplicate is scheduled.
        TestHttp.await(() -> http.count("GET /api/t/slow") == 1);
        String second = YXGameTaskManager.schedule(get("slow").params(new HashMap<>(params))
                .callback(into("second")).build());
        // The same URL and params give the same task key, so the second schedule joins the first
        // instead of starting a new request.
        assertEquals(first, second);
        http.release.countDown();
        TestHttp.await(() -> answers.containsKey("first"));
        // Gives a second answer time to arrive if one were going to.
        TestHttp.settle();
        // Only the first task's callback runs; the duplicate's listener is never called.
        assertEquals(Map.of("first", "0 x"), answers);
        assertEquals(1, http.count("GET /api/t/slow"));
    }

    @Test
    public void payResultRequestIsSignedAndCancelDropsItsAnswer() throws Exception {
        // The path is taken from YXPayRequest.URL so that the route matches whatever the manager
        // requests.
        String path = Uri.parse(YXPayRequest.URL.getPayResult()).getPath();
        http.route(path, 200, "{\"code\":200}").slow.add(path);
        YXPayRequestManager manager = new YXPayRequestManager();
        List<YXPayResult> results = new CopyOnWriteArrayList<>();
        String key = manager.getPayResult("T1", (code, data) -> results.add(data));
        TestHttp.await(() -> http.count("GET " + path) == 1);

        Uri sent = Uri.parse(http.log.get(0).split(" ")[1]);
        String token = sent.getQueryParameter("access_token");
        // The expected sign is the MD5 of "T1" + "4" + token (an empty string when there is no
        // token), as 32 lowercase hex digits; %032x keeps any leading zeros.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("T1" + "4" + (token == null ? "" : token)).getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sent.getQueryParameter("sign"));

        // Cancelled while the server is still holding the answer.
        manager.cancelTask(key);
        http.release.countDown();
        // Waits until the server has written its answer, then settles, so that a delivered result
        // would have been recorded.
        TestHttp.await(() -> http.count("done " + path) == 1);
        TestHttp.settle();
        assertTrue(results.isEmpty());
    }
}
