/*
 * Sends GET and POST requests over HttpURLConnection through one shared instance. The public
 * methods build the final URL, adding a query from the params for GET. execute then opens the
 * connection to target(url), sets timeouts and headers, and streams any entity. It reads the reply
 * as UTF-8 from the input or error stream, depending on the status. Replies outside 2xx become
 * HttpCodeException, which carries the status line and body.
 */
package im.yixin.sdk.util;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicStatusLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP of the SDK. Answers are read as UTF-8 text; an answer other than 2xx throws
 * HttpCodeException. With the system property yx.sdk.server set (for example
 * "http://127.0.0.1:8990"), every request goes to that server, keeping its path and query.
 */
public class SDKHttpUtils {
    public static final String SERVER_PROPERTY = "yx.sdk.server";
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 30000;

    private static final SDKHttpUtils sInstance = new SDKHttpUtils();

    public static SDKHttpUtils getInstance() {
        return sInstance;
    }

    private SDKHttpUtils() {
    }

    /**
     * GET with the params appended to the URL as a URL-encoded query.
     */
    public String getByParams(String url, Map<String, String> params, Header[] headers) throws Exception {
        return execute("GET", withQuery(url, params), headers, null, null);
    }

    public String get(String url, Map<String, String> params, Header[] headers) throws Exception {
        return getByParams(url, params, headers);
    }

    public String get(String url, Map<String, String> params) throws Exception {
        return getByParams(url, params, null);
    }

    /**
     * POST of the entity; a null contentType leaves the entity's own content type.
     */
    public String post(String url, String contentType, HttpEntity entity, Header[] headers) throws Exception {
        return execute("POST", url, headers, contentType, entity);
    }

    public String post(String url, String contentType, HttpEntity entity) throws Exception {
        return post(url, contentType, entity, null);
    }

    private static String withQuery(String url, Map<String, String> params) throws IOException {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
            // A null value still sends the name, as "name=".
            if (e.getValue() != null) {
                sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            sep = '&';
        }
        return sb.toString();
    }

    /**
     * The URL as sent: with yx.sdk.server set, its scheme, host and port are replaced by that server's.
     */
    static String target(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (StringUtil.isBlank(server)) {
            return url;
        }
        int hostStart = url.indexOf("://") + 3;
        int rest = hostStart;
        while (rest < url.length() && url.charAt(rest) != '/' && url.charAt(rest) != '?') {
            rest++;
        }
        String pathAndQuery = url.substring(rest);
        if (pathAndQuery.startsWith("?")) {
            pathAndQuery = "/" + pathAndQuery;
        }
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + pathAndQuery;
    }

    private String execute(String method, String url, Header[] headers, String contentType, HttpEntity entity)
            throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(target(url)).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Header header : headers) {
                    conn.setRequestProperty(header.getName(), header.getValue());
                }
            }
            if (entity != null) {
                // Falls back to the entity's own Content-Type, such as the one MultipartEntity
                // sets with its boundary.
                if (contentType == null && entity.getContentType() != null) {
                    contentType = entity.getContentType().getValue();
                }
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                }
                conn.setDoOutput(true);
                long length = entity.getContentLength();
                // A known length is sent as a fixed Content-Length; with -1 the connection keeps
                // its default mode.
                if (length >= 0) {
                    conn.setFixedLengthStreamingMode(length);
                }
                OutputStream out = conn.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status.
            int code = conn.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // For errors the body comes from getErrorStream, which may be null; read turns null
            // into an empty string.
            String body = read(ok ? conn.getInputStream() : conn.getErrorStream());
            // Logs the URL as given, before target() rewrites it.
            SDKLogger.d(SDKHttpUtils.class, method + " " + url + " -> " + code);
            if (!ok) {
                throw new HttpCodeException(new BasicStatusLine(HttpVersion.HTTP_1_1, code, conn.getResponseMessage()), body);
            }
            return body;
        } finally {
            // Runs on success and on every throw, including HttpCodeException.
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // Decodes only after all bytes are collected, so a multi-byte UTF-8 character split
            // across reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * An answer whose status is not 2xx.
     */
    public static class HttpCodeException extends Exception {
        private final StatusLine mStatusLine;

        public HttpCodeException(StatusLine statusLine, String body) {
            // The message is the status line, plus ": body" when the body isn't blank.
            super(statusLine + (StringUtil.isBlank(body) ? "" : ": " + body));
            mStatusLine = statusLine;
        }

        public StatusLine getStatusLine() {
            return mStatusLine;
        }
    }
}
