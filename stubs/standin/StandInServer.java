/*
 * Stand-in for the servers that the SDK talks to and that cannot be had here: the game server
 * (https://game.yixin.im: /api/... and /statistic/...), the open platform's OAuth server
 * (https://open.yixin.im: /oauth/authorize and /oauth/token) and the pay gateway (the gate,
 * pay-type, signature, pay-result and UnionPay notify paths). One JDK HTTP server on 127.0.0.1
 * serves them all by path (SDKHttpUtils sends every request here, keeping path and query, when the
 * system property yx.sdk.server is this server's url()). Its state lives in memory: codes and
 * tokens it issued, scores, uploads, claimed gift codes, shared gifts and trades. It takes no
 * money: a trade counts as paid only when a signature that this server issued comes back.
 *
 * Start: StandInServer.start(0, dataFile) in-process (0 = a free port), or by itself:
 *   java -cp target/classes standin.StandInServer example/standin-data.json [port, default 8990]
 *
 * Data file (JSON, read once at start; see src/test/resources/standin-data.json):
 *   clientId, clientSecret  the game id and secret that /oauth/* accept
 *   tokenExpiresIn          seconds an access token lives (default 7200)
 *   captchaAnswer           the answer that /api/gift/fetch accepts; the captcha PNG draws it
 *                           (digits only are drawn)
 *   accounts[]              accountId, nick, icon, yid, friends[] of {accountId, ingame,
 *                           lastTimeInGame}; the first account is the one that signs in unless
 *                           /oauth/authorize is given "account"
 *   gifts[]                 id, name, description, detail, receiveMethod, type (2 = share to
 *                           Moments first), status (1 all claimed, 2 code held (with "code"),
 *                           3 claimable, 4 expired), endTime, releaseTime (ms)
 *   boards                  optional scores at start: {"board code": {"accountId": value}}
 *   gamePackage             what /api/game/info answers: gameId, androidPackageName, version,
 *                           versionCode, updateType (1 = forced), androidDownloadUrl
 *   payGates[]              url (the trade's gate URL; served by its path), goods {gamename,
 *                           goodsprice, coinPerYuan, goodsdesc4Coin, goodsdesc, bigIcon,
 *                           goodsamount, goodscount}, payTypes[] of {payToolType (1 Alipay,
 *                           2 UnionPay, 0 e-pay), name, desc}, lottery[] of {description,
 *                           fixedAmountMessage}, lotteryResults[] of {title, content, giftCode}
 * Icon and download values that begin with "/" are answered as URLs on this server, which serves
 * any other *.png path as a small solid image.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StandInServer {

    private static final String OAUTH_DEFAULT_CALLBACK = "https://open.yixin.im/resource/oauth2_callback.html";
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Map<String, Object> mData;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, List<Map<String, String>>> mReceived = new HashMap<>();

    private final Map<String, String> mCodes = new HashMap<>();          // code -> account
    private final Map<String, Grant> mTokens = new HashMap<>();          // access token -> grant
    private final Map<String, Grant> mRefreshTokens = new HashMap<>();   // refresh token -> grant
    private final Map<String, Map<String, BigDecimal>> mBoards = new HashMap<>(); // board -> account -> value
    private final Map<String, String> mGiftCodes = new HashMap<>();      // account/giftId -> code
    private final Set<String> mSharedGifts = new HashSet<>();            // account/giftId
    private final Map<String, Object[]> mFiles = new HashMap<>();        // id -> {name, type, bytes}
    private final Map<String, Trade> mTrades = new HashMap<>();
    private int mSerial;

    private static final class Grant {
        String account;
        String access;
        String refresh;
        long expiresAt;
    }

    private static final class Trade {
        String serial;
        String sign;
        String tn;
        Map<String, Object> gate;
        long time;
        boolean paid;
    }

    private static final class Answer {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body = new byte[0];
        String location;
    }

    private StandInServer(HttpServer server, Map<String, Object> data) {
        mServer = server;
        mData = data;
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(mExecutor);
        server.createContext("/", this::handle);
        Object boards = data.get("boards");
        if (boards instanceof Map) {
            for (Map.Entry<String, Object> board : cast(boards).entrySet()) {
                for (Map.Entry<String, Object> score : cast(board.getValue()).entrySet()) {
                    mBoards.computeIfAbsent(board.getKey().toLowerCase(), k -> new HashMap<>())
                            .put(score.getKey(), (BigDecimal) score.getValue());
                }
            }
        }
    }

    /**
     * Reads the data file and serves on 127.0.0.1 at the port (0 = a free one).
     */
    @SuppressWarnings("unchecked")
    public static StandInServer start(int port, File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        Map<String, Object> data = (Map<String, Object>) new Json(text).value();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer server = new StandInServer(http, data);
        http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT" */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * The params of each request received at exactly this path, in order: query fields, then form
     * fields, multipart parts (file parts give their file name) or a JSON object body's top-level
     * fields (strings as they are, other values as JSON text).
     */
    public List<Map<String, String>> received(String path) {
        synchronized (mReceived) {
            List<Map<String, String>> list = mReceived.get(path);
            return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
        }
    }

    /**
     * Issues a sign-in code for the first account of the data file, as GET /oauth/authorize does
     * (which answers 302 to redirect_uri?code=CODE&state=STATE, or to the open platform's default
     * callback page when no redirect_uri is given; "account" picks another account).
     */
    public String authorize() {
        return authorize(str(cast(accounts().get(0)), "accountId"));
    }

    public synchronized String authorize(String accountId) {
        String code = random(16);
        mCodes.put(code, accountId);
        return code;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StandInServer DATA_FILE [PORT]");
            System.exit(2);
        }
        StandInServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8990, new File(args[0]));
        System.out.println("StandInServer serving at " + server.url() + " (set -Dyx.sdk.server=" + server.url() + ")");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(uri.getRawQuery(), p);
            Object[] file = parseBody(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()), p);
            synchronized (mReceived) {
                mReceived.computeIfAbsent(path, k -> new ArrayList<>()).add(Collections.unmodifiableMap(p));
            }
            synchronized (this) {
                a = route(ex.getRequestMethod(), path, p, file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            a = json(500, map("code", 500, "msg", String.valueOf(e)));
        }
        if (a.location != null) {
            ex.getResponseHeaders().set("Location", a.location);
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.body);
        }
    }

    private Answer route(String method, String path, Map<String, String> p, Object[] file) throws IOException {
        if (path.equals("/oauth/authorize")) {
            return authorizePage(p);
        }
        if (path.equals("/oauth/token")) {
            return token(p);
        }
        if (path.startsWith("/api/") || path.startsWith("/statistic/")) {
            Grant grant = mTokens.get(p.get("access_token"));
            if (grant != null && grant.expiresAt < System.currentTimeMillis()) {
                mTokens.remove(grant.access);
                grant = null;
            }
            if (grant == null) {
                return json(401, map("code", 401, "msg", "invalid access_token"));
            }
            return api(method, path, p, file, account(grant.account));
        }
        if (path.startsWith("/pay/") || path.startsWith("/servlet/")) {
            return pay(path, p);
        }
        if (path.startsWith("/files/")) {
            Object[] f = mFiles.get(path.split("/")[2]);
            if (f != null) {
                return raw(200, (String) f[1], (byte[]) f[2]);
            }
        } else if (path.endsWith(".png")) {
            int c = path.hashCode() & 0xFFFFFF;
            int[] rgb = new int[48 * 48];
            java.util.Arrays.fill(rgb, c | 0x404040);
            return raw(200, "image/png", png(48, 48, rgb));
        }
        return json(404, map("code", 404, "msg", "no such path"));
    }

    // ---------------------------------------------------------------- OAuth

    private Answer authorizePage(Map<String, String> p) {
        // Redirects at once with a code for the chosen account and shows no sign-in or consent
        // page, whereas an OAuth authorization server has the user sign in before it issues a
        // code.
        String redirect = p.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            redirect = OAUTH_DEFAULT_CALLBACK;
        }
        String accountId = p.containsKey("account") ? p.get("account") : str(cast(accounts().get(0)), "accountId");
        String query;
        if (!clientOk(p.get("client_id"), null)) {
            query = "error=invalid_client&error_code=101";
        } else if (account(accountId) == null) {
            query = "error=access_denied&error_code=102";
        } else {
            query = "code=" + authorize(accountId);
        }
        String state = p.get("state");
        if (state != null) {
            query += "&state=" + enc(state);
        }
        Answer a = text(302, "text/plain", "");
        a.location = redirect + (redirect.contains("?") ? "&" : "?") + query;
        return a;
    }

    private Answer token(Map<String, String> p) {
        if (!clientOk(p.get("client_id"), String.valueOf(p.get("client_secret")))) {
            return json(401, map("error", "invalid_client"));
        }
        String account = null;
        if ("authorization_code".equals(p.get("grant_type"))) {
            // The code is looked up and used up without comparing the client_id or redirect_uri it
            // was issued with, both of which an OAuth token endpoint checks before it issues
            // tokens.
            account = mCodes.remove(String.valueOf(p.get("code")));
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            Grant old = mRefreshTokens.remove(String.valueOf(p.get("refresh_token")));
            if (old != null) {
                mTokens.remove(old.access);
                account = old.account;
            }
        }
        if (account == null) {
            return json(400, map("error", "invalid_grant"));
        }
        Grant g = new Grant();
        g.account = account;
        g.access = random(16);
        g.refresh = random(16);
        long expiresIn = num(mData, "tokenExpiresIn", 7200);
        g.expiresAt = System.currentTimeMillis() + expiresIn * 1000;
        mTokens.put(g.access, g);
        mRefreshTokens.put(g.refresh, g);
        return json(200, map("access_token", g.access, "expires_in", expiresIn, "refresh_token", g.refresh,
                "token_type", "bearer"));
    }

    private boolean clientOk(String id, String secret) {
        // With no clientId or clientSecret in the data file, any value for that field passes,
        // where an OAuth server refuses clients it does not know.
        return (mData.get("clientId") == null || mData.get("clientId").equals(id))
                && (secret == null || mData.get("clientSecret") == null || mData.get("clientSecret").equals(secret));
    }

    // ---------------------------------------------------------------- game API

    private Answer api(String method, String path, Map<String, String> p, Object[] file, Map<String, Object> me)
            throws IOException {
        String myId = str(me, "accountId");
        switch (path) {
            case "/api/user/info":
                return ok("userinfo", accountJson(me, true, 0));
            case "/api/friend/list": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> f : friends(me)) {
                    list.add(accountJson(account(str(f, "accountId")), Boolean.TRUE.equals(f.get("ingame")),
                            num(f, "lastTimeInGame", 0)));
                }
                return ok("list", list);
            }
            case "/api/friend/add":
                if (account(p.get("account")) == null || myId.equals(p.get("account"))) {
                    return json(404, map("code", 404, "msg", "no such account"));
                }
                return ok(null, null);
            case "/api/message/invite":
            case "/api/message/sendappmsg":
            case "/api/message/sendappcirclemsg":
            case "/api/message/sendp2pmsg":
            case "/api/message/sendcirclemsg":
                return isJson(p.get("content")) ? ok(null, null) : json(400, map("code", 400, "msg", "content is not JSON"));
            case "/api/gift/share/sendappcirclemsg":
                if (!isJson(p.get("content")) || gift(p.get("giftId")) == null) {
                    return json(400, map("code", 400, "msg", "content is not JSON or no such gift"));
                }
                mSharedGifts.add(myId + "/" + p.get("giftId"));
                return ok(null, null);
            case "/api/upload": {
                if (file == null) {
                    return json(400, map("code", 400, "msg", "no file part"));
                }
                String id = random(6);
                mFiles.put(id, file);
                return ok("url", url() + "/files/" + id + "/" + enc((String) file[0]));
            }
            case "/api/unauthorize": {
                Grant g = mTokens.remove(p.get("access_token"));
                mRefreshTokens.remove(g.refresh);
                return json(200, map("code", 1));
            }
            case "/api/refresh/captcha":
                return ok("captcha", Base64.getEncoder().encodeToString(captcha(
                        (int) Math.max(8, Math.min(1024, parseInt(p.get("width"), 120))),
                        (int) Math.max(8, Math.min(1024, parseInt(p.get("height"), 48))))));
            case "/api/gift/list": {
                List<Object> list = new ArrayList<>();
                long max = 0;
                for (Object o : list(mData, "gifts")) {
                    Map<String, Object> gift = new LinkedHashMap<>(cast(o));
                    String key = myId + "/" + str(gift, "id");
                    if (mGiftCodes.containsKey(key)) {
                        gift.put("status", 2);
                        gift.put("code", mGiftCodes.get(key));
                    }
                    gift.put("shared", mSharedGifts.contains(key));
                    max = Math.max(max, num(gift, "releaseTime", 0));
                    list.add(gift);
                }
                return json(200, map("code", 200, "giftList", list, "maxReleaseTime", max));
            }
            case "/api/gift/fetch":
                return fetchGift(myId, p);
            case "/api/game/info": {
                Map<String, Object> pkg = new LinkedHashMap<>(cast(mData.get("gamePackage")));
                pkg.put("androidDownloadUrl", abs(str(pkg, "androidDownloadUrl")));
                return ok("game", pkg);
            }
            case "/statistic/stateful/app/start":
            case "/statistic/stateful/floatwindow/activity":
                return ok(null, null);
            default:
                if (path.startsWith("/api/board/")) {
                    return board(method, path.substring("/api/board/".length()), p, me);
                }
                return json(404, map("code", 404, "msg", "no such path"));
        }
    }

    private Answer board(String method, String rest, Map<String, String> p, Map<String, Object> me) {
        String myId = str(me, "accountId");
        boolean top = rest.startsWith("top/");
        if (top || rest.startsWith("friends/")) {
            Map<String, BigDecimal> scores = mBoards.getOrDefault(rest.substring(rest.indexOf('/') + 1),
                    new HashMap<String, BigDecimal>());
            Set<String> who = new HashSet<>();
            who.add(myId);
            for (Map<String, Object> f : friends(me)) {
                who.add(str(f, "accountId"));
            }
            List<Map.Entry<String, BigDecimal>> entries = new ArrayList<>(scores.entrySet());
            entries.sort((a, b) -> b.getValue().compareTo(a.getValue()) != 0
                    ? b.getValue().compareTo(a.getValue()) : a.getKey().compareTo(b.getKey()));
            long limit = parseInt(p.get("limit"), 0);
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, BigDecimal> e : entries) {
                if ((top || who.contains(e.getKey())) && account(e.getKey()) != null
                        && (limit <= 0 || list.size() < limit)) {
                    Map<String, Object> entry = accountJson(account(e.getKey()), false, 0);
                    entry.remove("ingame");
                    entry.put("value", e.getValue());
                    list.add(entry);
                }
            }
            return ok("boardList", list);
        }
        if ("POST".equals(method)) {
            try {
                mBoards.computeIfAbsent(rest, k -> new HashMap<>()).put(myId, new BigDecimal(p.get("value")));
            } catch (RuntimeException e) {
                return json(400, map("code", 400, "msg", "value is not a number"));
            }
            return ok(null, null);
        }
        BigDecimal value = mBoards.getOrDefault(rest, new HashMap<String, BigDecimal>()).get(myId);
        return value == null ? json(200, map("code", 404, "msg", "no score on this board")) : ok("value", value);
    }

    private Answer fetchGift(String myId, Map<String, String> p) {
        Map<String, Object> gift = gift(p.get("giftId"));
        if (gift == null) {
            return json(200, map("code", 404, "msg", "no such gift"));
        }
        String key = myId + "/" + str(gift, "id");
        long status = num(gift, "status", 0);
        if (mGiftCodes.containsKey(key) || status == 2) {
            return ok("giftCode", mGiftCodes.containsKey(key) ? mGiftCodes.get(key) : str(gift, "code"));
        }
        if (status != 3) {
            return json(200, map("code", 403, "msg", "gift is not claimable"));
        }
        if (num(gift, "type", 0) == 2 && !mSharedGifts.contains(key)) {
            return json(200, map("code", 403, "msg", "share the gift first"));
        }
        if (!String.valueOf(mData.get("captchaAnswer")).equalsIgnoreCase(String.valueOf(p.get("answer")).trim())) {
            return json(200, map("code", -2, "msg", "wrong captcha answer"));
        }
        String code = "G" + str(gift, "id") + "-" + random(4).toUpperCase();
        mGiftCodes.put(key, code);
        return ok("giftCode", code);
    }

    // ---------------------------------------------------------------- pay gateway

    private Answer pay(String path, Map<String, String> p) {
        for (Object o : list(mData, "payGates")) {
            Map<String, Object> gate = cast(o);
            if (path.equals(URI.create(str(gate, "url")).getPath())) {
                return gate(gate);
            }
        }
        Trade t = mTrades.get(p.containsKey("trade_serialid") ? p.get("trade_serialid")
                : p.containsKey("tradeSerialId") ? p.get("tradeSerialId") : String.valueOf(p.get("orderId")));
        Map<String, Object> goods = t == null ? null : cast(t.gate.get("goods"));
        switch (path) {
            case "/pay/trade/alipay":
                if (t == null) {
                    break;
                }
                return json(200, map("trade_serialid", t.serial, "alipay_param", "partner=2088000000000000&seller_id=standin"
                        + "&out_trade_no=" + t.serial + "&subject=" + str(goods, "goodsdesc") + "&total_fee="
                        + str(goods, "goodsamount") + "&trade_serialid=" + t.serial + "&sign=" + t.sign + "&sign_type=RSA"));
            case "/pay/trade/unionpay":
                if (t == null) {
                    break;
                }
                return json(200, map("trade_serialid", t.serial, "url", url() + "/pay/unionpay/order?operation=upmpresult&sn="
                        + Base64.getEncoder().encodeToString(t.tn.getBytes(StandardCharsets.UTF_8))
                        + "&orderId=" + t.serial + "&sign=" + t.sign + "&storename=standin"));
            case "/pay/trade/epay": {
                if (t == null) {
                    break;
                }
                String page = url() + "/pay/trade/epay?trade_serialid=" + t.serial;
                if ("json".equals(p.get("responseType"))) {
                    return json(200, map("trade_serialid", t.serial, "url", page));
                }
                return text(200, "text/html; charset=UTF-8", "<html><body><p>" + str(goods, "goodsdesc") + ": "
                        + str(goods, "goodsamount") + "</p><p>Stand-in gateway: no payment is taken here.</p>"
                        + "<a href=\"" + url() + "/pay/closewebview\">Back</a></body></html>");
            }
            case "/pay/epay/alipay/validate/signature":
            case "/pay/epay/validate/signature": {
                boolean ok = t != null && t.sign.equals(p.get("sign"));
                if (ok) {
                    t.paid = true;
                }
                return text(200, "text/plain; charset=UTF-8", ok ? "100" : "101");
            }
            case "/servlet/UnionpayMobilePay": {
                boolean ok = t != null && t.sign.equals(p.get("sign"));
                String result = ok ? String.valueOf(p.get("result")) : "-1";
                if (ok && "0".equals(result)) {
                    t.paid = true;
                }
                Answer a = text(302, "text/plain", "");
                a.location = url() + "/pay/notify?yxpaysdk_webview_flag=notify_thirdpart_frontend&result=" + result;
                return a;
            }
            case "/pay/notify":
                return text(200, "text/html; charset=UTF-8", "<html><body>result " + p.get("result") + "</body></html>");
            case "/pay/epay/getPayResult": {
                if (t == null) {
                    return json(200, map("code", 250, "msg", "not ready"));
                }
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t.time));
                return json(200, map("code", 200, "trade_serialid", t.serial, "paid", t.paid,
                        "transaction", map("name", str(goods, "goodsdesc"), "amount", str(goods, "goodsamount"), "time", time),
                        "lotteryResults", t.gate.get("lotteryResults")));
            }
            default:
                break;
        }
        return json(404, map("code", 404, "msg", "no such path or trade"));
    }

    private Answer gate(Map<String, Object> gate) {
        Trade t = new Trade();
        t.serial = "T" + System.currentTimeMillis() / 1000 + String.format("%04d", ++mSerial);
        t.sign = random(16);
        t.tn = String.format("%018d", System.currentTimeMillis() * 1000 + mSerial % 1000);
        t.gate = gate;
        t.time = System.currentTimeMillis();
        mTrades.put(t.serial, t);
        Map<String, Object> answer = new LinkedHashMap<>(cast(gate.get("goods")));
        answer.put("bigIcon", abs(str(answer, "bigIcon")));
        answer.put("trade_serialid", t.serial);
        List<Object> types = new ArrayList<>();
        for (Object o : list(gate, "payTypes")) {
            Map<String, Object> type = new LinkedHashMap<>(cast(o));
            long tool = num(type, "payToolType", 0);
            type.put("url", url() + "/pay/trade/" + (tool == 1 ? "alipay" : tool == 2 ? "unionpay" : "epay")
                    + "?trade_serialid=" + t.serial);
            types.add(type);
        }
        answer.put("payGateVOs", types);
        answer.put("activityList", gate.containsKey("lottery") ? gate.get("lottery") : new ArrayList<>());
        return json(200, answer);
    }

    // ---------------------------------------------------------------- data

    private List<Object> accounts() {
        return list(mData, "accounts");
    }

    private Map<String, Object> account(String id) {
        for (Object o : accounts()) {
            if (cast(o).get("accountId").equals(id)) {
                return cast(o);
            }
        }
        return null;
    }

    private List<Map<String, Object>> friends(Map<String, Object> account) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : list(account, "friends")) {
            if (account(str(cast(o), "accountId")) != null) {
                list.add(cast(o));
            }
        }
        return list;
    }

    private Map<String, Object> gift(String id) {
        for (Object o : list(mData, "gifts")) {
            if (str(cast(o), "id").equals(id)) {
                return cast(o);
            }
        }
        return null;
    }

    private Map<String, Object> accountJson(Map<String, Object> a, boolean ingame, long lastTimeInGame) {
        Map<String, Object> m = map("accountId", a.get("accountId"), "nick", a.get("nick"),
                "icon", abs(str(a, "icon")), "yid", a.get("yid"), "ingame", ingame);
        if (lastTimeInGame > 0) {
            m.put("lastTimeInGame", lastTimeInGame);
        }
        return m;
    }

    private String abs(String value) {
        return value != null && value.startsWith("/") ? url() + value : value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static String str(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o == null ? null : o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : String.valueOf(o);
    }

    private static long num(Map<String, Object> m, String key, long fallback) {
        Object o = m.get(key);
        return o instanceof Number ? ((Number) o).longValue() : fallback;
    }

    private static long parseInt(String s, long fallback) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean isJson(String text) {
        try {
            Object v = new Json(text).value();
            return v instanceof Map || v instanceof List;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private String random(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", mRandom.nextInt(256)));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- answers and requests

    private static Answer ok(String key, Object value) {
        Map<String, Object> m = map("code", 200);
        if (key != null) {
            m.put(key, value);
        }
        return json(200, m);
    }

    private static Answer json(int status, Object value) {
        return text(status, "application/json; charset=UTF-8", Json.write(value));
    }

    private static Answer text(int status, String type, String body) {
        return raw(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer raw(int status, String type, byte[] body) {
        Answer a = new Answer();
        a.status = status;
        a.type = type;
        a.body = body;
        return a;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    /**
     * Adds the body's fields to the params; returns the multipart file part as {name, type, bytes}.
     */
    private static Object[] parseBody(String type, byte[] body, Map<String, String> into) throws IOException {
        if (type == null || body.length == 0) {
            return null;
        }
        String lower = type.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), into);
        } else if (lower.startsWith("application/json")) {
            Object v = new Json(new String(body, StandardCharsets.UTF_8)).value();
            if (v instanceof Map) {
                for (Map.Entry<String, Object> e : cast(v).entrySet()) {
                    into.put(e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : Json.write(e.getValue()));
                }
            }
        } else if (lower.startsWith("multipart/")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!b.find()) {
                return null;
            }
            String s = new String(body, StandardCharsets.ISO_8859_1);
            String d = "--" + b.group(1);
            Object[] file = null;
            for (int i = s.indexOf(d); i >= 0 && !s.startsWith("--", i + d.length()); ) {
                int start = s.indexOf("\r\n", i) + 2;
                int next = s.indexOf("\r\n" + d, start);
                int split = s.indexOf("\r\n\r\n", start);
                if (next < 0 || split < 0 || split > next) {
                    break;
                }
                String headers = s.substring(start, split);
                byte[] content = s.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher partType = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
                String key = name.find() ? name.group(1) : "";
                if (fileName.find()) {
                    into.put(key, fileName.group(1));
                    file = new Object[]{fileName.group(1), partType.find() ? partType.group(1) : "application/octet-stream", content};
                } else {
                    into.put(key, new String(content, StandardCharsets.UTF_8));
                }
                i = next + 2;
            }
            return file;
        }
        return null;
    }

    // ---------------------------------------------------------------- images

    private byte[] captcha(int w, int h) throws IOException {
        String answer = String.valueOf(mData.get("captchaAnswer"));
        int[] rgb = new int[w * h];
        java.util.Arrays.fill(rgb, 0xF0F0E0);
        int scale = Math.max(1, Math.min(h / 7, w / (answer.length() * 4 + 1)));
        int x0 = (w - (answer.length() * 4 - 1) * scale) / 2;
        int y0 = (h - 5 * scale) / 2;
        for (int c = 0; c < answer.length(); c++) {
            int digit = answer.charAt(c) - '0';
            for (int bit = 0; digit >= 0 && digit <= 9 && bit < 15; bit++) {
                if (DIGITS[digit].charAt(bit) == '1') {
                    for (int dy = 0; dy < scale; dy++) {
                        for (int dx = 0; dx < scale; dx++) {
                            int x = x0 + (c * 4 + bit % 3) * scale + dx;
                            int y = y0 + (bit / 3) * scale + dy;
                            if (x >= 0 && x < w && y >= 0 && y < h) {
                                rgb[y * w + x] = 0x202060;
                            }
                        }
                    }
                }
            }
        }
        return png(w, h, rgb);
    }

    private static byte[] png(int w, int h, int[] rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int c = rgb[y * w + x];
                    z.write(c >> 16 & 255);
                    z.write(c >> 8 & 255);
                    z.write(c & 255);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", pixels.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeInt(body.length);
        out.write(t);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
    /**
     * The little JSON this server needs: objects (LinkedHashMap), arrays (ArrayList), strings,
     * numbers (BigDecimal), true, false and null.
     */
    static final class Json {
        private final String mText;
        private int mPos;

        Json(String text) {
            mText = text;
        }

        /** The one value of the whole text. */
        Object value() {
            Object v = read();
            skip();
            if (mPos != mText.length()) {
                throw new IllegalArgumentException("JSON text goes on at " + mPos);
            }
            return v;
        }

        private void skip() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + mPos);
        }

        private Object read() {
            skip();
            if (mPos >= mText.length()) {
                throw error();
            }
            char c = mText.charAt(mPos);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                mPos++;
                skip();
                if (mText.startsWith("}", mPos)) {
                    mPos++;
                    return m;
                }
                do {
                    skip();
                    if (!mText.startsWith("\"", mPos)) {
                        throw error();
                    }
                    String key = string();
                    skip();
                    if (!mText.startsWith(":", mPos++)) {
                        throw error();
                    }
                    m.put(key, read());
                    skip();
                } while (mText.startsWith(",", mPos) && ++mPos > 0);
                if (!mText.startsWith("}", mPos++)) {
                    throw error();
                }
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                mPos++;
                skip();
                if (mText.startsWith("]", mPos)) {
                    mPos++;
                    return l;
                }
                do {
                    l.add(read());
                    skip();
                } while (mText.startsWith(",", mPos) && ++mPos > 0);
                if (!mText.startsWith("]", mPos++)) {
                    throw error();
                }
                return l;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (mText.startsWith(word, mPos)) {
                    mPos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            try {
                return new BigDecimal(mText.substring(start, mPos));
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            mPos++;
            while (true) {
                if (mPos >= mText.length()) {
                    throw error();
                }
                char c = mText.charAt(mPos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = mText.charAt(mPos++);
                int at = "bfnrt".indexOf(e);
                if (e == 'u') {
                    sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                    mPos += 4;
                } else {
                    sb.append(at >= 0 ? "\b\f\n\r\t".charAt(at) : e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    sb.append(sep);
                    write(o, sb);
                    sep = ",";
                }
                sb.append(']');
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else {
                sb.append(v);
            }
        }
    }
}
