/*
 * Points SDKHttpUtils at a local HTTP server through a system property, so calls to absolute URLs
 * on another host reach the local server with their path and query intact. The handler records the
 * method, URI, the X-Test and Content-Type headers and the UTF-8 body into one string. It answers
 * with the current status field and a fixed UTF-8 body. Each test makes a call and then compares
 * that recorded string, so the handler thread and the test share both fields.
 */
package im.yixin.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKHttpUtilsTest {
    private HttpServer server;
    /**
     * The status each answer carries; a test sets it before making its call.
     */
    private int status = 200;
    /**
     * A header missing from the request is written as "null", because getFirst returns null and
     * string concatenation prints it.
     */
    private String request;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 selects the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
                request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getRequestHeaders().getFirst("X-Test") + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body.toString("UTF-8");
                byte[] answer = "答 ok".getBytes("UTF-8");
                // Passing the exact byte length makes the response fixed-length, so the client can
                // read the body to its end.
                exchange.sendResponseHeaders(status, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        // The system property is set after start, because only then is the bound port known.
        System.setProperty(SDKHttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Clearing the property keeps later tests from being sent to a server that has stopped.
        System.clearProperty(SDKHttpUtils.SERVER_PROPERTY);
        server.stop(0);
    }

    @Test
    public void getAndPostGoToTheSetServerKeepingPathQueryAndHeaders() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("b", "中 文&");
        Header[] headers = {new BasicHeader("X-Test", "h1")};
        // The parameter goes after the existing query with "&" and is form-encoded: the space
        // becomes "+", "&" becomes %26 and the Chinese characters become UTF-8 percent escapes.
        String body = SDKHttpUtils.getInstance().getByParams("https://game.yixin.im/api/x?a=1", params, headers);
        assertEquals("答 ok", body);
        assertEquals("GET /api/x?a=1&b=%E4%B8%AD+%E6%96%87%26 h1 null ", request);

        SDKHttpUtils.getInstance().get("https://game.yixin.im/api/y", params);
        // With no query in the URL, "?" starts one, and the empty body leaves a trailing space in
        // the record.
        assertEquals("GET /api/y?b=%E4%B8%AD+%E6%96%87%26 null null ", request);

        SDKHttpUtils.getInstance().post("https://game.yixin.im/statistic/s?access_token=t",
                "application/json; charset=UTF-8", new StringEntity("{\"k\":\"值\"}", "UTF-8"));
        assertEquals("POST /statistic/s?access_token=t null application/json; charset=UTF-8 {\"k\":\"值\"}", request);
    }

    @Test
    public void nonSuccessAnswerThrowsHttpCodeExceptionWithItsStatus() throws Exception {
        // Any status other than 200 is expected to raise HttpCodeException carrying the status
        // line.
        status = 401;
        try {
            SDKHttpUtils.getInstance().get("https://game.yixin.im/api/unauthorize?access_token=t", null);
            fail();
        } catch (SDKHttpUtils.HttpCodeException e) {
            assertEquals(401, e.getStatusLine().getStatusCode());
        }
        // The server still answers 401, and cancelOAuth is expected to return false.
        assertEquals(false, YXAuthDialog.cancelOAuth("t"));
    }
}
