package com.q1.sdk.stubserver;

import static org.json.JSONObject.quote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the SDK's own backend (the login, passport, pay, paycheck and app-data servers that
 * HostConfig names; not available here). In debug mode the SDK sends every request to
 * http://&lt;group&gt;.4g.sdk-host.example:800/...; stubs/hosts maps those names to 127.0.0.1, where
 * this server listens (port 800, or the system property "q1.backend.port").
 * <p>
 * It answers the commands of the protocol the SDK speaks from state it
 * keeps in memory: accounts (username, phone, guest by UUID, Facebook/Google by UserType and
 * OpenID), the verification codes it "sent", the order ids it gave out and the pay results it was
 * told. Every request is recorded (method, host, path, parameters) for tests to read. It does not
 * check {@code sign}. Passwords arrive Base64-encoded and are compared decoded.
 * <p>
 * Codes: 1 success; 0 refused (name or phone already taken, missing OpenID, empty pay result, or
 * a request a test asked to refuse with {@link #refuse});
 * 2 no such account; 3 wrong password or wrong verification code; 6 the open account already
 * belongs to another account (bind without IsReplace=1); -1 a purchase whose order this server did
 * not give out. ResponseCodeResolver turns 0, 2 and 3 into the shared Q1_Resp_Common_* messages for
 * every command, 6 into Q1_Resp_MGJUserLogOn_6 and, for PayOrderConfirm, -1 into
 * Q1_Resp_PayOrderConfirm_N1.
 */
public final class BackendStandIn {

    public static final int OK = 1;
    public static final int REFUSED = 0;
    public static final int NO_ACCOUNT = 2;
    public static final int MISMATCH = 3;
    public static final int OPEN_ID_TAKEN = 6;
    public static final int NOT_VERIFIED = -1;

    /** One request as it arrived; params are the query (GET) or the top-level JSON fields (POST). */
    public static final class Recorded {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Recorded(String method, String host, String path, Map<String, String> params, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + params;
        }
    }

    private static final class Account {
        final int id;
        String username = "";
        String password = "";
        String guestUuid;
        boolean trial;
        int nonKid;
        boolean bindPhone;
        boolean bindEmail;
        String phone;
        String email;
        final Map<String, String> openIds = new TreeMap<>();

        Account(int id) {
            this.id = id;
        }
    }

    private static HttpServer server;
    private static final List<Recorded> REQUESTS = new ArrayList<>();
    private static final List<Account> ACCOUNTS = new ArrayList<>();
    private static final Map<String, String> CODES = new HashMap<>();
    private static final Map<String, String> ORDERS = new LinkedHashMap<>();
    private static final Set<String> CONFIRMED = new LinkedHashSet<>();
    private static final List<String> PAY_RESULTS = new ArrayList<>();
    private static final Map<String, String> CONFIG = new LinkedHashMap<>();
    private static final Random RANDOM = new Random();
    private static int nextUserId;
    private static int nextSession;
    private static int nextOrder;
    private static String refusedPath;
    private static int refusals;
    private static String refusalReply;

    static {
        reset();
    }

    private BackendStandIn() {
    }

    // ---------------------------------------------------------------- API for tests

    /** Starts listening on 127.0.0.1 (port 800 or "q1.backend.port"); does nothing when running. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        int port = Integer.getInteger("q1.backend.port", 800);
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", BackendStandIn::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The port it listens on, or -1 when stopped. */
    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** Forgets every account, code, order, pay result and recorded request; config back to defaults. */
    public static synchronized void reset() {
        REQUESTS.clear();
        ACCOUNTS.clear();
        CODES.clear();
        ORDERS.clear();
        CONFIRMED.clear();
        PAY_RESULTS.clear();
        CONFIG.clear();
        CONFIG.put("TryUserEnable", "1");
        CONFIG.put("GJ_TryUserBindBeforePay", "0");
        CONFIG.put("GJ_TryUserBindTip", "0");
        CONFIG.put("ShowUserProtocolURL", "0");
        CONFIG.put("UserProtocolURL", "");
        nextUserId = 10001;
        nextSession = 0;
        nextOrder = 0;
        refusals = 0;
    }

    /** Test hook: the next {@code times} requests whose path ends with pathEnd are answered {"code":0}. */
    public static synchronized void refuse(String pathEnd, int times) {
        reply(pathEnd, times, code(REFUSED));
    }

    /** Test hook: the next {@code times} requests whose path ends with pathEnd are answered with json. */
    public static synchronized void reply(String pathEnd, int times, String json) {
        refusedPath = pathEnd;
        refusals = times;
        refusalReply = json;
    }

    /** Every request so far, oldest first. */
    public static synchronized List<Recorded> requests() {
        return new ArrayList<>(REQUESTS);
    }

    /** The newest request whose path ends with the given text (e.g. "MUserLogOnV2"), or null. */
    public static synchronized Recorded last(String pathEnd) {
        for (int i = REQUESTS.size() - 1; i >= 0; i--) {
            if (REQUESTS.get(i).path.endsWith(pathEnd)) {
                return REQUESTS.get(i);
            }
        }
        return null;
    }

    /** The code last "sent" by SMS or e-mail to this phone number or address, or null. */
    public static synchronized String sentCode(String phoneOrEmail) {
        return CODES.get(phoneOrEmail);
    }

    /** Registers an account directly, as if it had signed up before; returns its user id. */
    public static synchronized int addAccount(String username, String password) {
        Account a = newAccount();
        a.username = username;
        a.password = password;
        return a.id;
    }

    /** Sets one Key/Value pair of the client config that MGetConfigData returns. */
    public static synchronized void setConfig(String key, String value) {
        CONFIG.put(key, value);
    }

    /** Order ids whose purchase was confirmed through PayOrderConfirm. */
    public static synchronized Set<String> confirmedOrders() {
        return new LinkedHashSet<>(CONFIRMED);
    }

    /** The payResult texts received on CallBack/MyCardOrderResult. */
    public static synchronized List<String> payResults() {
        return new ArrayList<>(PAY_RESULTS);
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> params;
        try {
            params = "POST".equals(method) ? parseObject(body) : parseQuery(exchange.getRequestURI().getRawQuery());
        } catch (JSONException e) {
            params = null;   // a body that is not a JSON object
        }
        String reply;
        synchronized (BackendStandIn.class) {
            REQUESTS.add(new Recorded(method, exchange.getRequestHeaders().getFirst("Host"), path,
                    params == null ? new LinkedHashMap<>() : params, body));
            if (params != null && refusals > 0 && path.endsWith(refusedPath)) {
                refusals--;
                reply = refusalReply;
            } else {
                reply = params == null ? null : answer(path, params);
            }
        }
        int status = reply != null ? 200 : params == null ? 400 : 404;
        if (reply == null) {
            reply = "{}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The reply for a path, or null for a path the backend does not have. */
    private static String answer(String path, Map<String, String> p) {
        switch (path) {
            case "/mapi.asmx/MUserLogOnV2":            // cmd 2
                return login(p);
            case "/mapi.asmx/MRegisterVerifyCodeV2":   // cmd 3
                if (byName(v(p, "phoneNumber")) != null) {
                    return code(REFUSED);
                }
                return sendCode(v(p, "phoneNumber"));
            case "/mapi.asmx/MRegisterByPWDCheck":     // cmd 4
                return code(codeMatches(v(p, "phoneNumber"), v(p, "verifyCode")) ? OK : MISMATCH);
            case "/mapi.asmx/MUserRegisterV2":         // cmd 7
                return register(p);
            case "/mapi.asmx/MCheckUserV2":            // cmd 8
                return "{\"code\":1,\"canbind\":" + (guest(v(p, "UUID")) != null ? 1 : 0) + "}";
            case "/mapi.asmx/MRegisterByPWD":          // cmd 12
                return registerByPhone(p);
            case "/mapi.asmx/MRealNameAuthent":        // cmd 13
                return realName(p);
            case "/mapi.asmx/MGetConfigData":          // cmd 15
                return config();
            case "/mapi.asmx/MCheckUserNameExists":    // cmd 16
                return "{\"code\":1,\"canreg\":" + quote(byName(v(p, "username")) == null ? "1" : "0") + "}";
            case "/mapi.asmx/MBindPhoneVerifyCode":    // cmd 19
                return byId(p) == null ? code(NO_ACCOUNT) : sendCode(v(p, "phoneNumber"));
            case "/mapi.asmx/MBindPhone":              // cmd 20
                return bindPhone(p);
            case "/mapi.asmx/MBindEmailVerifyCode":    // cmd 21
                return byId(p) == null ? code(NO_ACCOUNT) : sendCode(v(p, "email"));
            case "/mapi.asmx/MBindEmail":              // cmd 22
                return bindEmail(p);
            case "/mapi.asmx/MSetPassword":            // cmd 23
                return changePassword(p);
            case "/mapi.asmx/MGJUserLogOn":            // cmd 24
                return openLogin(p);
            case "/mapi.asmx/MGJUserBind":             // cmd 28
                return openBind(p);
            case "/payment/MOrderAdd":                 // cmd 25
                return addOrder(p);
            case "/api/GooglePlay/PayOrderConfirm":    // cmd 26
            case "/api/OneStore/PayOrderConfirm":      // cmd 27
                return confirmPurchase(p);
            case "/CallBack/MyCardOrderResult":        // cmd 32
                if (v(p, "payResult").isEmpty()) {
                    return code(REFUSED);
                }
                PAY_RESULTS.add(p.get("payResult"));
                return code(OK);
            case "/api/AppLog/AddAppStartLog":         // cmd 9
            case "/api/AppLog/AddAppLoginLog":         // cmd 10
            case "/api/AppLog/AddAppUserLevelLog":     // cmd 11
            case "/api/AddAppPayLog":                  // cmd 14
                return code(OK);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- commands

    private static String login(Map<String, String> p) {
        String name = v(p, "username");
        Account a;
        if (name.isEmpty()) {
            a = guest(v(p, "UUID"));
            if (a == null) {
                a = newAccount();
                a.trial = true;
                a.guestUuid = v(p, "UUID");
            }
        } else {
            a = byName(name);
            if (a == null) {
                return code(NO_ACCOUNT);
            }
            if (!a.password.equals(decode(p.get("Password")))) {
                return code(MISMATCH);
            }
        }
        return loginReply(a, p);
    }

    private static String register(Map<String, String> p) {
        String name = v(p, "username");
        String password = decode(p.get("Password"));
        if (name.isEmpty() || byName(name) != null || password == null) {
            return code(REFUSED);
        }
        // Userbind=1 turns this device's guest into the named account.
        Account a = "1".equals(p.get("Userbind")) ? guest(v(p, "UUID")) : null;
        if (a == null) {
            a = newAccount();
        }
        a.username = name;
        a.password = password;
        a.trial = false;
        a.guestUuid = null;
        return code(OK);
    }

    private static String registerByPhone(Map<String, String> p) {
        String phone = v(p, "PhoneNumber");
        String password = decode(p.get("password"));
        if (!codeMatches(phone, v(p, "VerifyCode"))) {
            return code(MISMATCH);
        }
        if (byName(phone) != null || password == null) {
            return code(REFUSED);
        }
        CODES.remove(phone);
        Account a = newAccount();
        a.username = phone;
        a.password = password;
        a.phone = phone;
        a.bindPhone = true;
        return code(OK);
    }

    private static String realName(Map<String, String> p) {
        Account a = byId(p);
        if (a == null) {
            return code(NO_ACCOUNT);
        }
        a.nonKid = 1;
        return code(OK);
    }

    private static String bindPhone(Map<String, String> p) {
        Account a = byId(p);
        if (a == null) {
            return code(NO_ACCOUNT);
        }
        String phone = v(p, "phoneNumber");
        if (!codeMatches(phone, v(p, "verifyCode"))) {
            return code(MISMATCH);
        }
        CODES.remove(phone);
        a.phone = phone;
        a.bindPhone = true;
        return code(OK);
    }

    private static String bindEmail(Map<String, String> p) {
        Account a = byId(p);
        if (a == null) {
            return code(NO_ACCOUNT);
        }
        String email = v(p, "email");
        if (!codeMatches(email, v(p, "verifyCode"))) {
            return code(MISMATCH);
        }
        CODES.remove(email);
        a.email = email;
        a.bindEmail = true;
        return code(OK);
    }

    private static String changePassword(Map<String, String> p) {
        Account a = byName(v(p, "username"));
        if (a == null) {
            return code(NO_ACCOUNT);
        }
        if (!a.password.equals(decode(p.get("oldpassword")))) {
            return code(MISMATCH);
        }
        String password = decode(p.get("newpassword"));
        if (password == null) {
            return code(REFUSED);
        }
        a.password = password;
        return code(OK);
    }

    private static String openLogin(Map<String, String> p) {
        String type = v(p, "UserType");
        String openId = v(p, "OpenID");
        if (openId.isEmpty()) {
            return code(REFUSED);
        }
        Account a = byOpenId(type, openId);
        if (a == null) {
            a = newAccount();
            a.openIds.put(type, openId);
        }
        return loginReply(a, p);
    }

    private static String openBind(Map<String, String> p) {
        String type = v(p, "UserType");
        String openId = v(p, "OpenID");
        if (openId.isEmpty()) {
            return code(REFUSED);
        }
        // No session or UserID is sent: the visitor is this device's guest.
        Account visitor = guest(v(p, "UUID"));
        if (visitor == null) {
            return code(NO_ACCOUNT);
        }
        Account owner = byOpenId(type, openId);
        if (owner != null && owner != visitor) {
            if (!"1".equals(p.get("IsReplace"))) {
                return code(OPEN_ID_TAKEN);
            }
            owner.openIds.remove(type);
        }
        visitor.openIds.put(type, openId);
        visitor.trial = false;
        visitor.guestUuid = null;
        return "{\"code\":1,\"openinfo\":" + quote(openInfo(visitor)) + "}";
    }

    private static String addOrder(Map<String, String> p) {
        if (byId(p) == null) {
            return code(NO_ACCOUNT);
        }
        String orderId = "o-" + (++nextOrder);
        ORDERS.put(orderId, v(p, "bankcode"));
        return "{\"code\":1,\"orderid\":" + quote(orderId) + "}";
    }

    /** The purchase's developerPayload carries the {"orderid":...} the SDK made from MOrderAdd. */
    private static String confirmPurchase(Map<String, String> p) {
        String orderId;
        try {
            Map<String, String> purchase = parseObject(v(p, "purchasedata"));
            orderId = parseObject(v(purchase, "developerPayload")).get("orderid");
        } catch (JSONException e) {
            orderId = null;   // purchase data that is not JSON names no order
        }
        if (orderId == null || !ORDERS.containsKey(orderId)) {
            return code(NOT_VERIFIED);
        }
        CONFIRMED.add(orderId);
        return code(OK);
    }

    private static String config() {
        StringBuilder sb = new StringBuilder("{\"code\":1,\"data\":[");
        for (Map.Entry<String, String> e : CONFIG.entrySet()) {
            if (sb.charAt(sb.length() - 1) == '}') {
                sb.append(',');
            }
            sb.append("{\"Key\":").append(quote(e.getKey()))
                    .append(",\"Value\":").append(quote(e.getValue())).append('}');
        }
        return sb.append("]}").toString();
    }

    // ---------------------------------------------------------------- helpers

    private static String loginReply(Account a, Map<String, String> p) {
        return "{\"code\":1"
                + ",\"session\":" + quote("s-" + (++nextSession))
                + ",\"user\":" + a.id
                + ",\"pid\":" + toInt(p.get("PID"))
                + ",\"istry\":" + (a.trial ? 1 : 0)
                + ",\"non_kid\":" + a.nonKid
                + ",\"isbindphone\":" + (a.bindPhone ? 1 : 0)
                + ",\"isbindemail\":" + (a.bindEmail ? 1 : 0)
                + ",\"openinfo\":" + quote(openInfo(a))
                + "}";
    }

    /** The account's open bindings as "UserType:OpenID" joined by ",", empty when none. */
    private static String openInfo(Account a) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : a.openIds.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    private static String sendCode(String target) {
        CODES.put(target, String.valueOf(100000 + RANDOM.nextInt(900000)));
        return code(OK);
    }

    private static boolean codeMatches(String target, String code) {
        return !code.isEmpty() && code.equals(CODES.get(target));
    }

    private static Account newAccount() {
        Account a = new Account(nextUserId++);
        ACCOUNTS.add(a);
        return a;
    }

    private static Account byName(String name) {
        for (Account a : ACCOUNTS) {
            if (!name.isEmpty() && name.equals(a.username)) {
                return a;
            }
        }
        return null;
    }

    /** The account named by the request's UserID. */
    private static Account byId(Map<String, String> p) {
        for (Account a : ACCOUNTS) {
            if (String.valueOf(a.id).equals(p.get("UserID"))) {
                return a;
            }
        }
        return null;
    }

    private static Account guest(String uuid) {
        for (Account a : ACCOUNTS) {
            if (a.trial && uuid.equals(a.guestUuid)) {
                return a;
            }
        }
        return null;
    }

    private static Account byOpenId(String type, String openId) {
        for (Account a : ACCOUNTS) {
            if (openId.equals(a.openIds.get(type))) {
                return a;
            }
        }
        return null;
    }

    /** Base64 text to the UTF-8 password, or null when it is not Base64. */
    private static String decode(String encoded) {
        try {
            return new String(Base64.getDecoder().decode(encoded == null ? "" : encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String code(int code) {
        return "{\"code\":" + code + "}";
    }

    private static String v(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The SDK's GET query: "k=v&k=v&", each value URL-decoded as UTF-8. */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(pair, "");
            } else {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The top-level fields of a JSON object, each value as a string (a nested value as its JSON text). */
    private static Map<String, String> parseObject(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, String> fields = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, object.getString(key));
        }
        return fields;
    }
}
