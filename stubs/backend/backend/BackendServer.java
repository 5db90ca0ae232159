/*
 * Serves the app's HTTP API and earnings pages from one HttpServer context running on a cached
 * thread pool, and starts BackendSocket on the second port with the same BackendStore, so a web
 * token issued by registration or signin also authorizes socket.io sessions. handle strips leading
 * slashes from the path and merges query-string and form-body parameters, with a body value
 * replacing a query value of the same name because the body is parsed second. It then dispatches
 * on the path and always closes the exchange; an exception thrown by a route becomes a "500"
 * answer. API routes return JSON strings that reply sends, while earnings and claim_order write
 * HTML pages, and a claim that store.claim accepts answers 302 to CLAIM_DONE_URL instead. start
 * stops the HTTP server again if the socket server fails to start, and stop can be called more
 * than once.
 */
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the app's backend, which cannot be had: the HTTP API behind
 * {@code @string/server_url} (http://127.0.0.1:8085/) and, through {@link BackendSocket}, the
 * socket.io server behind {@code @string/server_web_socket} (http://127.0.0.1:8086).
 *
 * Every HTTP answer is HTTP 200 with a Date header and, for the API, a JSON body
 * {@code {"status": "...", "api": "...", "message": ...}} as ApiTask reads it: "200" on success,
 * "428" with {@code [{"param", "msg"}]} for a missing field, "404"/"406"/"409" with a message
 * string, "401" for a wrong or missing web token. Parameters come from the query string or a
 * form-encoded body. State is kept in memory ({@link BackendStore}); allowances, rates and the
 * catalogue are in {@link BackendSettings}.
 *
 * Standalone: {@code mvn exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.BackendServer
 * [-Dexec.args="8085 8086"]}. Tests: {@code BackendServer.start(httpPort, socketPort)} and
 * {@code stop()}.
 */
public final class BackendServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    public final BackendStore store = new BackendStore();
    private HttpServer http;
    private ExecutorService executor;
    private BackendSocket socket;

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : BackendSettings.HTTP_PORT;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : BackendSettings.SOCKET_PORT;
        final BackendServer server = start(httpPort, socketPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend replacement: HTTP http://" + BackendSettings.HOST + ":" + httpPort
                + "/, socket.io http://" + BackendSettings.HOST + ":" + socketPort);
        Thread.currentThread().join();
    }

    /** Starts both servers on 127.0.0.1 with an empty store. */
    public static BackendServer start(int httpPort, int socketPort) throws IOException {
        BackendServer server = new BackendServer();
        server.http = HttpServer.create(new InetSocketAddress(BackendSettings.HOST, httpPort), 0);
        server.http.createContext("/", server::handle);
        server.executor = Executors.newCachedThreadPool();
        server.http.setExecutor(server.executor);
        server.http.start();
        try {
            server.socket = new BackendSocket(server.store, BackendSettings.HOST, socketPort);
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    public void stop() {
        if (socket != null) {
            socket.stop();
            socket = null;
        }
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** The socket.io clients connected now. */
    public int socketClients() {
        return socket.clients();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        try {
            Map<String, String> p = params(exchange);
            switch (path) {
                case "":
                    reply(exchange, answer("200", "time", System.currentTimeMillis()));
                    break;
                case "users/registration":
                    reply(exchange, registration(p));
                    break;
                case "users/signin":
                    reply(exchange, signin(p));
                    break;
                case "users/feedback":
                    reply(exchange, feedback(p));
                    break;
                case "users/purchases":
                    reply(exchange, purchases(p));
                    break;
                case "users/initial_data":
                    reply(exchange, initialData(p));
                    break;
                case "users/data_usage":
                    reply(exchange, dataUsage(p));
                    break;
                case "users/earnings":
                    earnings(exchange, p);
                    break;
                case "claim_order":
                    claimOrder(exchange, p);
                    break;
                default:
                    reply(exchange, answer("404", path, "Not found: /" + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, answer("500", path, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // ---- API ----

    private String registration(Map<String, String> p) throws IOException {
        String missing = missing(p, "user_id", "name");
        if (missing != null) {
            return missing;
        }
        String password = p.get("password");
        String confirm = p.get("confirm_password");
        if (password != null && confirm != null && !password.equals(confirm)) {
            return answer("406", "registration", "Passwords do not match");
        }
        BackendStore.Account existing = store.account(p.get("user_id"));
        if (existing != null && password != null && !password.equals(existing.password)) {
            return answer("409", "registration", "This account is already registered with another password");
        }
        BackendStore.Account a = store.register(p.get("user_id"), p.get("name"), password, p.get("user_type"),
                p.get("id_token"), p.get("access_token"), p.get("registration_token"));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("web_token", store.issueToken(a));
        message.put("password", a.password);
        message.put("name", a.name);
        return answer("200", "registration", message);
    }

    private String signin(Map<String, String> p) throws IOException {
        String missing = missing(p, "user_id", "password");
        if (missing != null) {
            return missing;
        }
        BackendStore.Account a = store.account(p.get("user_id"));
        if (a == null) {
            return answer("404", "signin", "No account for this user");
        }
        if (!a.password.equals(p.get("password"))) {
            return answer("406", "signin", "Wrong password");
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("web_token", store.issueToken(a));
        message.put("name", a.name);
        return answer("200", "signin", message);
    }

    private String feedback(Map<String, String> p) throws IOException {
        String missing = missing(p, "name", "phone_number", "feedback");
        if (missing != null) {
            return missing;
        }
        store.addFeedback(p.get("name"), p.get("phone_number"), p.get("feedback"));
        return answer("200", "feedback", "Thank you for your feedback");
    }

    private String purchases(Map<String, String> p) throws IOException {
        BackendStore.Account a = authorized(p);
        if (a == null) {
            return answer("401", "purchases", "Unauthorized");
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (BackendStore.Purchase purchase : store.purchasesOf(a.userId)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("_id", purchase.id);
            item.put("date", String.valueOf(purchase.date));
            item.put("package_name", purchase.packageName);
            item.put("status", purchase.status);
            item.put("token", purchase.token);
            item.put("package_type", purchase.packageType);
            data.add(0, item);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "200");
        body.put("api", "purchases");
        body.put("data", data);
        return JSON.writeValueAsString(body);
    }

    /** A new data_share_id for the owner's sharing session. */
    private String initialData(Map<String, String> p) throws IOException {
        BackendStore.Account a = authorized(p);
        if (a == null) {
            return answer("401", "initial_data", "Unauthorized");
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("data_share_id", store.newDataShare(a));
        return answer("200", "initial_data", message);
    }

    /** Records consumer_list = [{"user_id": consumer, "data": MB}] as used from the caller's share. */
    private String dataUsage(Map<String, String> p) throws IOException {
        BackendStore.Account a = authorized(p);
        if (a == null) {
            return answer("401", "data_usage", "Unauthorized");
        }
        String missing = missing(p, "consumer_list");
        if (missing != null) {
            return missing;
        }
        List<?> consumers = JSON.readValue(p.get("consumer_list"), List.class);
        int count = 0;
        for (Object o : consumers) {
            Map<?, ?> consumer = (Map<?, ?>) o;
            double mb = Double.parseDouble(String.valueOf(consumer.get("data")).replace(',', '.'));
            store.addUsage(null, String.valueOf(consumer.get("user_id")), a.userId, p.get("data_share_id"), mb);
            count++;
        }
        return answer("200", "data_usage", count + " usage records saved");
    }

    // ---- pages of the earnings WebView ----

    private void earnings(HttpExchange exchange, Map<String, String> p) throws IOException {
        BackendStore.Account a = authorized(p);
        if (a == null) {
            reply(exchange, answer("401", "earnings", "Unauthorized"));
            return;
        }
        DecimalFormat f = new DecimalFormat("0.00");
        StringBuilder rows = new StringBuilder();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (BackendStore.Usage u : store.usagesOf(a.userId)) {
            rows.append("<tr><td>").append(day.format(new Date(u.time))).append("</td><td>").append(esc(u.consumerId))
                    .append("</td><td>").append(f.format(u.mb)).append("</td><td>")
                    .append(f.format(u.mb * BackendSettings.TOKENS_PER_MB)).append("</td></tr>");
        }
        double shared = store.sharedMb(a.userId);
        double earned = shared * BackendSettings.TOKENS_PER_MB;
        double balance = store.balance(a.userId);
        String html = "<h2>Earnings of " + esc(a.name) + "</h2>"
                + "<p>Data shared: <b id=\"shared_mb\">" + f.format(shared) + "</b> MB</p>"
                + "<p>Tokens earned: <b id=\"earned\">" + f.format(earned) + "</b> ("
                + BackendSettings.TOKENS_PER_MB + " per MB)</p>"
                + "<p>Tokens spent: <b id=\"spent\">" + f.format(earned - balance) + "</b></p>"
                + "<p>Balance: <b id=\"balance\">" + f.format(balance) + "</b> tokens</p>"
                + "<table border=\"1\"><tr><th>Date</th><th>Consumer</th><th>MB</th><th>Tokens</th></tr>"
                + rows + "</table>"
                + "<p><a id=\"claim\" href=\"" + link(a, p, null) + "\">Claim a product</a></p>";
        page(exchange, "My earnings", html);
    }

    /** Lists the catalogue; with item=ID, claims it when the balance covers it. */
    private void claimOrder(HttpExchange exchange, Map<String, String> p) throws IOException {
        BackendStore.Account a = authorized(p);
        if (a == null) {
            reply(exchange, answer("401", "claim_order", "Unauthorized"));
            return;
        }
        String note = "";
        String itemId = p.get("item");
        if (itemId != null) {
            String[] item = null;
            for (String[] candidate : BackendSettings.CATALOGUE) {
                if (candidate[0].equals(itemId)) {
                    item = candidate;
                }
            }
            if (item == null) {
                note = "<p id=\"error\">No such item: " + esc(itemId) + "</p>";
            } else if (store.claim(a.userId, item) == null) {
                note = "<p id=\"error\">Your balance does not cover " + esc(item[1]) + ".</p>";
            } else {
                exchange.getResponseHeaders().set("Location", BackendSettings.CLAIM_DONE_URL);
                exchange.getResponseHeaders().set("Date", httpDate());
                exchange.sendResponseHeaders(302, -1);
                log(exchange, "302");
                return;
            }
        }
        DecimalFormat f = new DecimalFormat("0.00");
        double balance = store.balance(a.userId);
        StringBuilder rows = new StringBuilder();
        for (String[] item : BackendSettings.CATALOGUE) {
            boolean covered = balance >= Double.parseDouble(item[3]);
            rows.append("<tr><td>").append(esc(item[1])).append("</td><td>").append(item[2]).append("</td><td>")
                    .append(item[3]).append("</td><td>")
                    .append(covered ? "<a href=\"" + link(a, p, item[0]) + "\">Claim</a>" : "-")
                    .append("</td></tr>");
        }
        String html = note + "<p>Balance: <b id=\"balance\">" + f.format(balance) + "</b> tokens</p>"
                + "<table border=\"1\"><tr><th>Item</th><th>Type</th><th>Tokens</th><th></th></tr>" + rows + "</table>";
        page(exchange, "Claim", html);
    }

    private static String link(BackendStore.Account a, Map<String, String> p, String item) throws IOException {
        String href = "/claim_order?user_id=" + URLEncoder.encode(a.userId, "UTF-8")
                + "&web_token=" + URLEncoder.encode(p.get("web_token"), "UTF-8");
        return item == null ? href : href + "&item=" + URLEncoder.encode(item, "UTF-8");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- plumbing ----

    /** The account of web_token, when it is known and, if user_id is given, belongs to it. */
    private BackendStore.Account authorized(Map<String, String> p) {
        BackendStore.Account a = store.accountByToken(p.get("web_token"));
        if (a == null || (p.get("user_id") != null && !p.get("user_id").equals(a.userId))) {
            return null;
        }
        return a;
    }

    /** A "428" answer naming the first absent or empty field, or null when all are present. */
    private static String missing(Map<String, String> p, String... names) throws IOException {
        for (String name : names) {
            String value = p.get(name);
            if (value == null || value.trim().isEmpty()) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("param", name);
                error.put("msg", name + " is required");
                List<Object> errors = new ArrayList<>();
                errors.add(error);
                return answer("428", "validation", errors);
            }
        }
        return null;
    }

    private static String answer(String status, String api, Object message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("api", api);
        body.put("message", message);
        return JSON.writeValueAsString(body);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), p);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        parseQuery(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseQuery(String query, Map<String, String> p) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private static void page(HttpExchange exchange, String title, String html) throws IOException {
        send(exchange, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body>" + html + "</body></html>");
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        send(exchange, "application/json; charset=utf-8", json);
    }

    private static void send(HttpExchange exchange, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Date", httpDate());
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        log(exchange, text.startsWith("{") ? "status " + JSON.readTree(text).path("status").asText() : contentType);
    }

    private static void log(HttpExchange exchange, String result) {
        System.out.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + result);
    }
}
