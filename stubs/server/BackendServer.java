/*
 * Stand-in for the app's backend, which can't be had here. One small HTTP server answers what the
 * app's own code sends: the store and secure store APIs (store/, secure/), collections
 * (collections/), search (search/), metrics (metrics/), plain downloads of content files and
 * cover images (content/, images/) and the plain web pages the app opens in a browser (web/).
 * Catalogue, issue content, articles and curated collections come from the files in
 * stubs/server/data; accounts, sessions and tokens, favourites, user collections (with versions
 * and ETags), push tokens, preferences and received metrics batches live in memory while it runs.
 * It binds to the loopback address only.
 *
 * Run: java -cp <classes>:<gson-2.8.5.jar> server.BackendServer [--port N]
 * (or -Dserver.port=N; 0 picks a free port; -Dserver.data=DIR points at another data folder).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String MISSING_TOKEN = "{\"errorMessage\":\"Missing auth token\"}";

    private static HttpServer http;
    private static ExecutorService pool;
    private static BackendServer current;

    // ---- data (read once) ----
    private final Path data;
    private final String base;
    private final Map<Long, JsonObject> titles = new LinkedHashMap<>();
    private final Map<String, JsonObject> issues = new LinkedHashMap<>();
    private final JsonArray categories;
    private final List<JsonObject> articles = new ArrayList<>();
    private final JsonArray config;

    // ---- state (in memory) ----
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Account> socialLinks = new HashMap<>();
    private final Map<String, Long> pushTokens = new LinkedHashMap<>();
    private final Map<String, Coll> collections = new LinkedHashMap<>();
    private final List<Map<String, Object>> metricsBatches = new ArrayList<>();
    private long nextAccountId = 5001;

    private static final class Account {
        long id;
        String email, password, salesChannel;
        boolean marketingOptIn;
        Boolean emailPref, trayPref;
        String purchaseType = "NONE", unlimitedStatus = "NONE";
        boolean hasFuturePrivilege;
        final Set<Long> titleIds = new LinkedHashSet<>();
        final Set<Long> favorites = new LinkedHashSet<>();
        final Map<String, String> social = new LinkedHashMap<>();
        int etag = 1;
        long etagLastModified = System.currentTimeMillis();
    }

    private static final class Session {
        final Account account;
        final String store = token(), event = token(), collection = token(), search = token();

        Session(Account account) {
            this.account = account;
        }
    }

    private static final class Coll {
        String id, name, description, type, access, owner, created, modified;
        long ownerId;
        int version = 1;
        JsonArray channels;
        final List<JsonObject> items = new ArrayList<>();
    }

    private static final class Req {
        String method;
        String[] seg;
        Map<String, String> query, form;
        Headers headers;
        byte[] body;

        String header(String name) {
            return headers.getFirst(name);
        }
    }

    private static final class Res {
        int code;
        byte[] body;
        String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    // =============================================================================================
    // start / stop / main

    /** Starts the server on the loopback address; port 0 picks a free one. Returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        Path data = findDataDir();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        int bound = server.getAddress().getPort();
        BackendServer backend = new BackendServer(data,
                "http://" + server.getAddress().getAddress().getHostAddress() + ":" + bound + "/");
        server.createContext("/", backend::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        http = server;
        current = backend;
        return bound;
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
            pool = null;
            current = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("server.port", 8089);
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        start(port);
        System.out.println("Backend stand-in serving on " + current.base);
    }

    /**
     * For tests only: gives the account with this email a plan. UNLIMITED_PREMIUM entitles every
     * title (and future issues); UNLIMITED_BASIC the titles whose plan is UNLIMITED_BASIC. No HTTP
     * call reaches this. Returns false when the server isn't running or no such account exists.
     */
    public static boolean grantPlanForTests(String email, String plan) {
        BackendServer backend = current;
        if (backend == null) {
            return false;
        }
        synchronized (backend) {
            Account account = backend.accountsByEmail.get(email == null ? null : email.toLowerCase(Locale.US));
            if (account == null) {
                return false;
            }
            account.purchaseType = plan;
            account.unlimitedStatus = "ACTIVE";
            account.hasFuturePrivilege = "UNLIMITED_PREMIUM".equals(plan);
            account.titleIds.clear();
            for (JsonObject title : backend.titles.values()) {
                if (account.hasFuturePrivilege || plan.equals(str(title, "plan"))) {
                    account.titleIds.add(title.get("titleId").getAsLong());
                }
            }
            touch(account);
            return true;
        }
    }

    private static Path findDataDir() {
        String configured = System.getProperty("server.data");
        if (configured != null) {
            return Paths.get(configured);
        }
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs/server/data");
            if (Files.isDirectory(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dserver.data");
    }

    // =============================================================================================
    // data

    private BackendServer(Path data, String base) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        this.base = base;
        JsonObject catalog = readJson("catalog.json").getAsJsonObject();
        for (JsonElement t : catalog.getAsJsonArray("titles")) {
            titles.put(t.getAsJsonObject().get("titleId").getAsLong(), t.getAsJsonObject());
        }
        for (JsonElement i : catalog.getAsJsonArray("issues")) {
            issues.put(str(i.getAsJsonObject(), "id"), i.getAsJsonObject());
        }
        categories = catalog.getAsJsonArray("categories");
        for (JsonElement a : readJson("articles.json").getAsJsonArray()) {
            articles.add(a.getAsJsonObject());
        }
        config = readJson("config.json").getAsJsonArray();
        for (JsonElement c : readJson("collections.json").getAsJsonArray()) {
            JsonObject o = c.getAsJsonObject();
            Coll coll = new Coll();
            coll.id = str(o, "id");
            coll.name = str(o, "name");
            coll.description = str(o, "description");
            coll.type = str(o, "type");
            coll.access = str(o, "accessControl");
            coll.owner = str(o, "owner");
            coll.created = coll.modified = str(o, "createDate");
            coll.ownerId = -1;
            coll.channels = o.getAsJsonArray("channels");
            for (JsonElement item : o.getAsJsonArray("items")) {
                JsonObject it = item.getAsJsonObject();
                it.addProperty("itemColId", coll.id);
                coll.items.add(completeItem(it));
            }
            collections.put(coll.id, coll);
        }
    }

    private JsonElement readJson(String name) throws IOException {
        String text = new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
        return new JsonParser().parse(text.replace("{base}", base));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void touch(Account account) {
        account.etag++;
        account.etagLastModified = System.currentTimeMillis();
    }

    private boolean isPrerelease(JsonObject issue) {
        return issue.has("prerelease") && issue.get("prerelease").getAsBoolean();
    }

    private String coverBase(String issueId) {
        return base + "images/covers/" + issueId;
    }

    private JsonObject latestIssue(long titleId) {
        JsonObject latest = null;
        for (JsonObject issue : issues.values()) {
            if (issue.get("titleId").getAsLong() == titleId && !isPrerelease(issue)
                    && (latest == null || str(issue, "coverSortDate").compareTo(str(latest, "coverSortDate")) > 0)) {
                latest = issue;
            }
        }
        return latest;
    }

    private Map<String, Object> titleJson(JsonObject title) {
        JsonObject latest = latestIssue(title.get("titleId").getAsLong());
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("titleId", title.get("titleId").getAsLong());
        t.put("titleName", str(title, "titleName"));
        t.put("titleNkc", str(title, "titleNkc"));
        t.put("id", Long.parseLong(str(latest, "id")));
        t.put("imageResourceBase", coverBase(str(latest, "id")));
        t.put("coverSortDate", str(latest, "coverSortDate"));
        t.put("coverDate", str(latest, "coverDate"));
        t.put("coverDateFormat", str(latest, "coverDateFormat"));
        t.put("goLiveDate", str(latest, "goLiveDate"));
        t.put("deliveryFrequency", str(title, "deliveryFrequency"));
        return t;
    }

    private Map<String, Object> issueJson(JsonObject issue) {
        JsonObject title = titles.get(issue.get("titleId").getAsLong());
        Map<String, Object> i = new LinkedHashMap<>();
        i.put("id", str(issue, "id"));
        i.put("titleId", issue.get("titleId").getAsLong());
        i.put("titleName", str(title, "titleName"));
        i.put("titleNkc", str(title, "titleNkc"));
        for (String key : new String[] { "name", "description", "coverDate", "coverSortDate", "coverDateFormat",
                "goLiveDate", "type", "created" }) {
            i.put(key, str(issue, key));
        }
        i.put("imageResourceBase", coverBase(str(issue, "id")));
        i.put("isPrerelease", isPrerelease(issue));
        return i;
    }

    private JsonObject issueByKey(String tkc, String coverSortDate) {
        for (JsonObject issue : issues.values()) {
            JsonObject title = titles.get(issue.get("titleId").getAsLong());
            if (str(title, "titleNkc").equalsIgnoreCase(tkc) && str(issue, "coverSortDate").equals(coverSortDate)) {
                return issue;
            }
        }
        return null;
    }

    private JsonObject articleBy(String key, String value) {
        for (JsonObject a : articles) {
            if ("pages".equals(key) ? a.getAsJsonArray("pages").toString().contains("\"" + value + "\"")
                    : value != null && value.equals(str(a, key))) {
                return a;
            }
        }
        return null;
    }

    /** Fills an ARTICLE or PAGE collection item's issue fields from the article it names. */
    private JsonObject completeItem(JsonObject item) {
        String type = str(item, "type");
        JsonObject article = "PAGE".equals(type) ? articleBy("pages", str(item, "pageId"))
                : "ARTICLE".equals(type) ? articleBy("riUuid", str(item, "riUuid")) : null;
        if (article != null) {
            JsonObject issue = issues.get(str(article, "issueId"));
            JsonObject title = titles.get(issue.get("titleId").getAsLong());
            putIfAbsent(item, "tkc", str(title, "titleNkc"));
            putIfAbsent(item, "title", str(title, "titleName"));
            putIfAbsent(item, "coverDate", str(issue, "coverDate"));
            putIfAbsent(item, "coverDateFormat", str(issue, "coverDateFormat"));
            putIfAbsent(item, "coverSortDate", str(issue, "coverSortDate"));
            putIfAbsent(item, "imageBaseUrl", coverBase(str(issue, "id")));
            putIfAbsent(item, "description", str(article, "description"));
            if (!item.has("readTime")) {
                item.addProperty("readTime", Math.max(1, str(article, "text").split("\\s+").length / 200));
            }
        }
        return item;
    }

    private static void putIfAbsent(JsonObject o, String key, String value) {
        if ((!o.has(key) || o.get(key).isJsonNull()) && value != null) {
            o.addProperty(key, value);
        }
    }

    // =============================================================================================
    // HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.headers = ex.getRequestHeaders();
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            String[] raw = path.split("/", -1);
            r.seg = new String[raw.length];
            for (int i = 0; i < raw.length; i++) {
                r.seg[i] = decode(raw[i]);
            }
            r.query = parseForm(ex.getRequestURI().getRawQuery());
            r.body = readAll(ex.getRequestBody());
            String contentType = r.header("Content-Type");
            r.form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(new String(r.body, StandardCharsets.UTF_8)) : Collections.emptyMap();
            String[] rest = Arrays.copyOfRange(r.seg, 1, r.seg.length);
            switch (r.seg[0]) {
                case "store":
                case "secure":
                    r.seg = rest;
                    synchronized (this) {
                        res = store(r);
                    }
                    break;
                case "collections":
                    r.seg = rest;
                    synchronized (this) {
                        res = collections(r);
                    }
                    break;
                case "search":
                    r.seg = rest;
                    // Only GET reaches the select handler; Solr also accepts parameters sent by
                    // POST.
                    res = is(r, "GET", "solr/collection1/nimselect") ? search(r) : notFound();
                    break;
                case "metrics":
                    r.seg = rest;
                    synchronized (this) {
                        res = metrics(r);
                    }
                    break;
                case "content":
                    res = file(data.resolve("content"), rest);
                    break;
                case "images":
                    res = rest.length >= 3 && "covers".equals(rest[0])
                            ? file(data.resolve("images/covers"), new String[] { rest[1] + ".png" })
                            : file(data.resolve("images"), rest);
                    break;
                case "web":
                    res = web(rest);
                    break;
                default:
                    res = notFound();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = json(500, status("SERVER_ERROR"));
        }
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        if (res.type != null) {
            ex.getResponseHeaders().set("Content-Type", res.type);
        }
        boolean empty = res.body == null || res.code == 204;
        ex.sendResponseHeaders(res.code, empty ? -1 : res.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res.body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String s) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!map.containsKey(key)) {
                    map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    /** True when the method matches and the path matches the pattern, "*" standing for one segment. */
    private static boolean is(Req r, String method, String pattern) {
        String[] p = pattern.split("/", -1);
        if (!r.method.equals(method) || p.length != r.seg.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!"*".equals(p[i]) && !p[i].equals(r.seg[i])) {
                return false;
            }
        }
        return true;
    }

    private static Res json(int code, Object body) {
        return new Res(code, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> status(String status) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        return m;
    }

    private static Map<String, Object> ok(Object result) {
        Map<String, Object> m = status("OK");
        m.put("result", result);
        return m;
    }

    private static Map<String, Object> items(Object items) {
        return map("items", items);
    }

    /** A one-entry mutable map (Gson 2.8.5 can't build the JDK's immutable collections on Java 9+). */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static Res notFound() {
        return new Res(404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Res missingToken() {
        return new Res(400, "application/json; charset=UTF-8", MISSING_TOKEN.getBytes(StandardCharsets.UTF_8));
    }

    private static Res file(Path root, String[] rel) throws IOException {
        Path f = root.resolve(String.join("/", rel)).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            return notFound();
        }
        String name = f.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json; charset=UTF-8" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        return new Res(200, type, Files.readAllBytes(f));
    }

    private static Res web(String[] rest) {
        if (rest.length != 1 || !rest[0].matches("[a-z0-9-]+")) {
            return notFound();
        }
        String heading = Character.toUpperCase(rest[0].charAt(0)) + rest[0].substring(1).replace('-', ' ');
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + heading + "</title></head><body><h1>"
                + heading + "</h1><p>This page is served by the local backend stand-in.</p></body></html>";
        return new Res(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // =============================================================================================
    // store and secure store

    /** The session named by the store token in the Authentication header, authToken query or form, or the cookie. */
    private Session storeSession(Req r) {
        for (String t : new String[] { r.header("Authentication"), r.header("X-NIM-STORE-AUTH-TOKEN"),
                r.query.get("authToken"), r.form.get("authToken"), cookie(r, "session") }) {
            Session s = t == null ? null : sessions.get(t);
            if (s != null && s.store.equals(t)) {
                return s;
            }
        }
        return null;
    }

    private static String cookie(Req r, String name) {
        String header = r.header("Cookie");
        if (header != null) {
            for (String c : header.split(";\\s*")) {
                if (c.startsWith(name + "=")) {
                    return c.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private Res signedIn(Account account) {
        Session s = new Session(account);
        sessions.put(s.store, s);
        sessions.put(s.collection, s);
        sessions.put(s.event, s);
        sessions.put(s.search, s);
        Res res = json(200, ok(sessionJson(s)));
        res.headers.put("Set-Cookie", "session=" + s.store + "; Path=/; HttpOnly");
        return res;
    }

    private Map<String, Object> sessionJson(Session s) {
        Account a = s.account;
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", a.id);
        user.put("userName", a.email);
        user.put("email", a.email);
        user.put("etag", String.valueOf(a.etag));
        user.put("etagLastModified", a.etagLastModified);
        user.put("hasCC", false);
        user.put("userRestartSubscriptions", new ArrayList<>());
        user.put("purchaseType", a.purchaseType);
        user.put("unlimitedStatus", a.unlimitedStatus);
        user.put("usedUnlimtedFreeTrial", "false");
        user.put("restartSubscriptions", new ArrayList<>());
        user.put("salesChannel", a.salesChannel);
        user.put("catalogName", "default");
        user.put("newIssueEmailNotifyEnabled", Boolean.TRUE.equals(a.emailPref));
        user.put("marketingOptIn", a.marketingOptIn);
        user.put("rogersUser", false);
        user.put("hasFuturePrivilege", a.hasFuturePrivilege);
        user.put("subscriberKey", "SK" + a.id);
        user.put("subscriberKeyRogers", "SK" + a.id);
        user.put("gift", false);
        List<Map<String, Object>> external = new ArrayList<>();
        for (Map.Entry<String, String> link : a.social.entrySet()) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", external.size() + 1);
            d.put("type", link.getKey());
            d.put("userId", link.getValue());
            d.put("email", a.email);
            external.add(d);
        }
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("eventAuthToken", s.event);
        session.put("storeAuthToken", s.store);
        session.put("collectionAuthToken", s.collection);
        session.put("searchAuthToken", s.search);
        session.put("user", user);
        session.put("externalUserDetails", external);
        return session;
    }

    private Account createAccount(String email, String password, String salesChannel) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.email = email;
        a.password = password;
        a.salesChannel = salesChannel;
        if (email != null) {
            accountsByEmail.put(email, a);
        }
        return a;
    }

    private Res store(Req r) {
        Map<String, String> f = r.form;
        // ---- public catalogue ----
        if (is(r, "GET", "config")) {
            return json(200, ok(config));
        }
        if (is(r, "GET", "products/newsstand/*/v3/*")) {
            List<Object> list = new ArrayList<>();
            for (JsonObject t : titles.values()) {
                list.add(titleJson(t));
            }
            return json(200, ok(items(list)));
        }
        if (is(r, "GET", "products/unlimited/*/titles")) {
            Map<String, List<Long>> plans = new LinkedHashMap<>();
            for (JsonObject t : titles.values()) {
                plans.computeIfAbsent(str(t, "plan"), k -> new ArrayList<>()).add(t.get("titleId").getAsLong());
            }
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, List<Long>> e : plans.entrySet()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("subscriptionType", e.getKey());
                m.put("titleIds", e.getValue());
                list.add(m);
            }
            return json(200, ok(items(list)));
        }
        if (is(r, "GET", "products/titles/*/issues/v3/*")) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject i : issues.values()) {
                if (i.get("titleId").getAsString().equals(r.seg[2]) && !isPrerelease(i)) {
                    found.add(i);
                }
            }
            found.sort((a, b) -> str(b, "coverSortDate").compareTo(str(a, "coverSortDate")));
            List<Object> list = new ArrayList<>();
            for (JsonObject i : found) {
                list.add(issueJson(i));
            }
            return json(200, ok(items(list)));
        }
        if (is(r, "GET", "products/issues/*/v2/*")) {
            JsonObject issue = issues.get(r.seg[2]);
            return json(200, issue == null ? status("RESOURCE_NOT_FOUND") : ok(issueJson(issue)));
        }
        if (is(r, "GET", "products/issues/*/*")) {
            JsonObject issue = issueByKey(r.seg[2], r.seg[3]);
            return issue == null ? json(404, status("RESOURCE_NOT_FOUND")) : json(200, ok(issueJson(issue)));
        }
        if (is(r, "GET", "products/categories/*/*")) {
            List<Object> list = new ArrayList<>();
            for (JsonElement c : categories) {
                if (c.getAsJsonObject().getAsJsonArray("titles").size() > 0) {
                    list.add(c);
                }
            }
            return json(200, ok(items(list)));
        }
        // ---- accounts and sign-in ----
        if (is(r, "POST", "accounts")) {
            String email = f.get("email") == null ? "" : f.get("email").trim().toLowerCase(Locale.US);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || f.get("password") == null || f.get("password").isEmpty()) {
                return json(200, status("INVALID_REQUEST"));
            }
            if (accountsByEmail.containsKey(email)) {
                return json(200, status("USER_ALREADY_EXISTS"));
            }
            Account a = createAccount(email, f.get("password"), r.header("X-Nimsaleschannel"));
            a.marketingOptIn = Boolean.parseBoolean(f.get("keepMeUpToDate"));
            a.emailPref = a.marketingOptIn;
            return signedIn(a);
        }
        if (is(r, "POST", "login")) {
            Account a = accountsByEmail.get(f.get("j_username") == null ? "" : f.get("j_username").trim().toLowerCase(Locale.US));
            if (a == null) {
                return json(200, status("ACCOUNT_NOT_FOUND"));
            }
            if (a.password == null || !a.password.equals(f.get("j_password"))) {
                return json(200, status("AUTHENTICATION_FAILURE"));
            }
            return signedIn(a);
        }
        if (is(r, "POST", "rogers/login")) {
            // No partner (number and flow id) accounts exist here.
            return json(200, status("ACCOUNT_NOT_FOUND"));
        }
        if (is(r, "POST", "social/login")) {
            Account a = socialLinks.get(f.get("provider") + "|" + f.get("socialUserId"));
            return a == null ? json(200, status("ACCOUNT_NOT_FOUND")) : signedIn(a);
        }
        if (is(r, "POST", "social/createaccount")) {
            String key = f.get("provider") + "|" + f.get("socialUserId");
            if (f.get("provider") == null || f.get("socialUserId") == null) {
                return json(200, status("INVALID_REQUEST"));
            }
            if (socialLinks.containsKey(key)) {
                return json(200, status("ACCOUNT_ALREADY_LINKED"));
            }
            String channel = r.header("X-Nimsaleschannel");
            String email = channel != null && channel.contains("@") ? channel.trim().toLowerCase(Locale.US) : null;
            if (email != null && accountsByEmail.containsKey(email)) {
                return json(200, status("USER_ALREADY_EXISTS"));
            }
            Account a = createAccount(email, null, email == null ? channel : null);
            a.social.put(f.get("provider"), f.get("socialUserId"));
            socialLinks.put(key, a);
            return signedIn(a);
        }
        if (is(r, "POST", "social/connect/client")) {
            Session s = storeSession(r);
            String claimed = f.get("authToken");
            if (s == null || (claimed != null && claimed.contains("@") && !claimed.equalsIgnoreCase(s.account.email))) {
                return json(200, status("AUTHENTICATION_FAILURE"));
            }
            String key = f.get("provider") + "|" + f.get("socialUserId");
            Account linked = socialLinks.get(key);
            if (linked != null && linked != s.account) {
                return json(200, status("ACCOUNT_ALREADY_LINKED"));
            }
            s.account.social.put(f.get("provider"), f.get("socialUserId"));
            socialLinks.put(key, s.account);
            return signedIn(s.account);
        }
        // ---- push tokens (a token may be registered before sign-in) ----
        if (is(r, "POST", "push/register") || is(r, "POST", "push/unregister")) {
            String device = f.get("deviceToken");
            if (device == null || device.isEmpty()) {
                return json(200, status("INVALID_REQUEST"));
            }
            Session s = storeSession(r);
            if ("push".equals(r.seg[0]) && "register".equals(r.seg[1])) {
                pushTokens.put(device, s == null ? 0L : s.account.id);
            } else {
                pushTokens.remove(device);
            }
            return json(200, status("OK"));
        }
        // ---- article and page metablocks: the code reads 401 as unauthorized ----
        if (is(r, "GET", "articles/*/*/article/*/v2") || is(r, "GET", "articles/*/*/page/*")) {
            Session s = storeSession(r);
            if (s == null) {
                return json(401, status("AUTHENTICATION_FAILURE"));
            }
            return articleMetablock(s.account, r.seg[1], r.seg[2], r.seg[3], r.seg[4]);
        }
        // ---- everything below needs a signed-in user ----
        Session s = storeSession(r);
        if (s == null) {
            boolean known = r.seg.length > 0 && Arrays.asList("social", "entitlements", "user", "accounts", "search",
                    "privilege").contains(r.seg[0]);
            return known ? missingToken() : notFound();
        }
        Account a = s.account;
        if (is(r, "POST", "social/disconnect/client")) {
            String provider = f.get("provider");
            if (provider != null && a.social.containsKey(provider)) {
                socialLinks.remove(provider + "|" + a.social.remove(provider));
            }
            return json(200, status("OK"));
        }
        if (is(r, "GET", "entitlements/access")) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("session", sessionJson(s));
            result.put("titleIds", a.titleIds);
            return json(200, ok(result));
        }
        if (is(r, "GET", "entitlements/metablock/*/v2")) {
            JsonObject issue = issues.get(r.seg[2]);
            if (issue == null || !Files.isRegularFile(data.resolve("content/" + r.seg[2] + "/issue.json"))
                    || !a.titleIds.contains(issue.get("titleId").getAsLong()) || (isPrerelease(issue) && !a.hasFuturePrivilege)) {
                return json(200, status("RESOURCE_NOT_FOUND"));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("url", base + "content/" + r.seg[2] + "/issue.json");
            result.put("purchaseStatus", a.purchaseType);
            result.put("authKey", s.store);
            result.put("titleId", issue.get("titleId").getAsString());
            result.put("issueId", r.seg[2]);
            result.put("contentType", "V4");
            return json(200, ok(result));
        }
        if (is(r, "GET", "user/favorites")) {
            return json(200, ok(map("titleIds", a.favorites)));
        }
        if (is(r, "POST", "user/favorites")) {
            for (String id : split(r.query.get("add"))) {
                if (titles.containsKey(Long.parseLong(id))) {
                    a.favorites.add(Long.parseLong(id));
                }
            }
            for (String id : split(r.query.get("remove"))) {
                a.favorites.remove(Long.parseLong(id));
            }
            return json(200, status("OK"));
        }
        if (is(r, "GET", "accounts/preferences")) {
            Map<String, Object> prefs = new LinkedHashMap<>();
            prefs.put("email_notification_preference", a.emailPref);
            prefs.put("tray_notification_preference", a.trayPref);
            return json(200, ok(prefs));
        }
        if (is(r, "POST", "accounts/preferences")) {
            if (f.containsKey("email_notification_preference")) {
                a.emailPref = Boolean.parseBoolean(f.get("email_notification_preference"));
            }
            if (f.containsKey("tray_notification_preference")) {
                a.trayPref = Boolean.parseBoolean(f.get("tray_notification_preference"));
            }
            touch(a);
            return json(200, status("OK"));
        }
        if (is(r, "GET", "search/config")) {
            List<String> keys = new ArrayList<>();
            for (JsonObject t : titles.values()) {
                keys.add(str(t, "titleNkc"));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("rows", "30");
            result.put("fq", "+title_key_code:(" + String.join(" OR ", keys) + ")");
            return json(200, ok(result));
        }
        if (is(r, "GET", "privilege/futureIssues/v2/*")) {
            List<Object> list = new ArrayList<>();
            for (JsonObject i : issues.values()) {
                if (isPrerelease(i) && a.hasFuturePrivilege && a.titleIds.contains(i.get("titleId").getAsLong())) {
                    list.add(issueJson(i));
                }
            }
            return json(200, ok(items(list)));
        }
        return notFound();
    }

    private static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) {
            for (String part : csv.split(",")) {
                if (part.trim().matches("\\d+")) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    /** One virtual issue holding the article (or the article around the page) and its page layouts. */
    private Res articleMetablock(Account a, String tkc, String coverSortDate, String kind, String id) {
        JsonObject issue = issueByKey(tkc, coverSortDate);
        JsonObject article = "page".equals(kind) ? articleBy("pages", id) : articleBy("riUuid", id);
        if (issue == null || article == null || !str(article, "issueId").equals(str(issue, "id"))) {
            return json(404, status("RESOURCE_NOT_FOUND"));
        }
        if (!a.titleIds.contains(issue.get("titleId").getAsLong())) {
            return json(401, status("AUTHENTICATION_FAILURE"));
        }
        JsonObject doc;
        try {
            doc = readJson("content/" + str(issue, "id") + "/issue.json").getAsJsonObject();
        } catch (IOException e) {
            return json(404, status("RESOURCE_NOT_FOUND"));
        }
        JsonObject virtual = new JsonObject();
        virtual.addProperty("s3BasePath", base + "content/" + str(issue, "id"));
        virtual.addProperty("uuid", str(article, "uuid"));
        // The issue lists carry the type as the app stores it on an issue ("Issue", "SpecialIssue");
        // an article's pubType names the app's constant (ISSUE, SPECIAL_ISSUE)
        virtual.addProperty("pubType", str(issue, "type").replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT));
        virtual.addProperty("presentationClass", str(doc, "presentationClass"));
        virtual.add("buildMetadata", doc.get("buildMetadata"));
        JsonArray list = new JsonArray();
        JsonObject layouts = new JsonObject();
        for (JsonElement e : doc.getAsJsonArray("articles")) {
            JsonObject v4 = e.getAsJsonObject();
            if (str(v4, "uuid").equals(str(article, "uuid"))) {
                for (JsonElement layout : v4.getAsJsonArray("articleLayouts")) {
                    JsonArray pages = layout.getAsJsonObject().getAsJsonArray("pageLayouts");
                    if ("page".equals(kind)) {
                        pages = new JsonArray();
                        pages.add(id);
                        layout.getAsJsonObject().add("pageLayouts", pages);
                    }
                    for (JsonElement p : pages) {
                        layouts.add(p.getAsString(), doc.getAsJsonObject("pageLayouts").get(p.getAsString()));
                    }
                }
                list.add(v4);
            }
        }
        virtual.add("articles", list);
        virtual.add("pageLayouts", layouts);
        JsonArray virtuals = new JsonArray();
        virtuals.add(virtual);
        JsonObject result = new JsonObject();
        result.addProperty("titleId", issue.get("titleId").getAsLong());
        result.addProperty("issueId", Long.parseLong(str(issue, "id")));
        result.add("virtualIssues", virtuals);
        JsonArray classes = new JsonArray();
        classes.add(str(doc, "presentationClass"));
        result.add("presentationClasses", classes);
        return json(200, ok(result));
    }

    // =============================================================================================
    // collections

    private Res collections(Req r) {
        String token = r.header("Authentication");
        Session s = token == null ? null : sessions.get(token);
        if (token != null && (s == null || !s.collection.equals(token))) {
            return new Res(401, null, null);
        }
        Account a = s == null ? null : s.account;
        if (is(r, "GET", "channel/*/*")) {
            List<Object> list = new ArrayList<>();
            for (Coll c : collections.values()) {
                if (c.channels != null) {
                    for (JsonElement ch : c.channels) {
                        // An empty channelId in the data is the channel of whichever catalog asks
                        String channelId = str(ch.getAsJsonObject(), "channelId");
                        if (r.seg[1].equals(str(ch.getAsJsonObject(), "channelType"))
                                && (channelId.isEmpty() || r.seg[2].equals(channelId))) {
                            list.add(collJson(c));
                        }
                    }
                }
            }
            return json(200, list);
        }
        if (is(r, "GET", "collection/*")) {
            Coll c = collections.get(r.seg[1]);
            if (c == null || (c.ownerId >= 0 && a == null)) {
                return c == null ? notFound() : new Res(401, null, null);
            }
            if (c.ownerId >= 0 && c.ownerId != a.id) {
                return notFound();
            }
            return withEtag(json(200, collJson(c)), c);
        }
        if (a == null) {
            return new Res(401, null, null);
        }
        if (is(r, "GET", "user/@me")) {
            List<Object> list = new ArrayList<>();
            for (Coll c : collections.values()) {
                if (c.ownerId == a.id) {
                    list.add(collJson(c));
                }
            }
            return json(200, list);
        }
        if (is(r, "POST", "collection")) {
            JsonObject body = bodyJson(r).getAsJsonObject();
            Coll c = new Coll();
            c.id = UUID.randomUUID().toString();
            c.name = str(body, "name");
            c.type = "USER";
            c.access = "PRIVATE";
            c.owner = String.valueOf(a.id);
            c.ownerId = a.id;
            c.created = c.modified = now();
            collections.put(c.id, c);
            return withEtag(json(200, collJson(c)), c);
        }
        Coll c = r.seg.length >= 2 && "collection".equals(r.seg[0]) ? collections.get(r.seg[1]) : null;
        if (c == null) {
            return notFound();
        }
        if (c.ownerId != a.id) {
            return new Res(403, null, null);
        }
        String ifMatch = r.header("If-Match");
        if (ifMatch != null && !ifMatch.replace("\"", "").equals(String.valueOf(c.version))) {
            return new Res(409, null, null);
        }
        if (is(r, "DELETE", "collection/*")) {
            collections.remove(c.id);
            return new Res(204, null, null);
        }
        if (is(r, "PUT", "collection/*")) {
            c.name = str(bodyJson(r).getAsJsonObject(), "name");
            changed(c);
            return withEtag(json(200, collJson(c)), c);
        }
        if (is(r, "POST", "collection/*/item")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : bodyJson(r).getAsJsonArray()) {
                JsonObject in = e.getAsJsonObject();
                String type = str(in, "type");
                if (!"ARTICLE".equals(type) && !"PAGE".equals(type)) {
                    return json(400, status("INVALID_REQUEST"));
                }
                JsonObject item = new JsonObject();
                item.addProperty("type", type);
                item.addProperty("itemId", UUID.randomUUID().toString());
                item.addProperty("itemColId", c.id);
                for (String key : new String[] { "name", "riUuid", "pageId", "tkc", "title", "coverDate", "coverDateFormat",
                        "coverSortDate", "imageBaseUrl", "landscapeThumbnailUrl", "portraitThumbnailUrl", "note" }) {
                    putIfAbsent(item, key, str(in, key));
                }
                item.addProperty("createDate", now());
                item.addProperty("lastModified", now());
                c.items.add(completeItem(item));
                out.add(item);
            }
            changed(c);
            return withEtag(json(200, out), c);
        }
        if (is(r, "PUT", "collection/*/item")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : bodyJson(r).getAsJsonArray()) {
                for (JsonObject item : c.items) {
                    if (str(item, "itemId").equals(str(e.getAsJsonObject(), "itemId"))) {
                        item.addProperty("note", str(e.getAsJsonObject(), "note"));
                        item.addProperty("lastModified", now());
                        out.add(item);
                    }
                }
            }
            changed(c);
            return withEtag(json(200, out), c);
        }
        if (is(r, "DELETE", "collection/*/item")) {
            for (JsonElement e : bodyJson(r).getAsJsonArray()) {
                c.items.removeIf(item -> str(item, "itemId").equals(str(e.getAsJsonObject(), "itemId")));
            }
            changed(c);
            return withEtag(new Res(204, null, null), c);
        }
        return notFound();
    }

    private static JsonElement bodyJson(Req r) {
        return new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8));
    }

    private static void changed(Coll c) {
        c.version++;
        c.modified = now();
    }

    private static Res withEtag(Res res, Coll c) {
        res.headers.put("ETag", String.valueOf(c.version));
        return res;
    }

    private JsonObject collJson(Coll c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("description", c.description);
        o.addProperty("accessControl", c.access);
        o.addProperty("type", c.type);
        JsonArray items = new JsonArray();
        String thumbnail = null;
        for (JsonObject item : c.items) {
            if ("COLLECTION".equals(str(item, "type"))) {
                Coll target = collections.get(str(item, "collectionId"));
                item.addProperty("collectionCount", target == null ? 0 : target.items.size());
                item.addProperty("collectionOwner", target == null ? null : target.owner);
            }
            if (thumbnail == null) {
                thumbnail = str(item, item.has("portraitThumbnailUrl") ? "portraitThumbnailUrl" : "landscapeThumbnailUrl");
            }
            items.add(item);
        }
        o.addProperty("thumbnail", thumbnail);
        o.addProperty("createDate", c.created);
        o.addProperty("lastModified", c.modified);
        o.addProperty("owner", c.owner);
        o.addProperty("catalog", "default");
        o.add("items", items);
        if (c.channels != null) {
            o.add("channels", c.channels);
        }
        o.addProperty("version", String.valueOf(c.version));
        o.addProperty("count", c.items.size());
        return o;
    }

    // =============================================================================================
    // search (the Solr select handler the app queries)

    private Res search(Req r) {
        Map<String, String> q = r.query;
        List<String> tokens = new ArrayList<>();
        // Each word in q must start a word somewhere in the article; quotes, operators and field
        // prefixes are not parsed, unlike Solr's query parsers, so OR is just another required
        // word.
        Matcher words = Pattern.compile("\\w+").matcher(q.getOrDefault("q", ""));
        while (words.find()) {
            tokens.add(words.group().toLowerCase(Locale.ROOT));
        }
        List<Set<String>> titleFilters = new ArrayList<>();
        // Only title_key_code clauses of fq are read, either a single code or a bracketed OR list;
        // a leading minus still includes, and filters on other fields are dropped, where Solr
        // would apply them all.
        Matcher fq = Pattern.compile("title_key_code:(?:\\(([^)]*)\\)|(\\w+))").matcher(q.getOrDefault("fq", ""));
        while (fq.find()) {
            String group = fq.group(1) != null ? fq.group(1) : fq.group(2);
            titleFilters.add(new LinkedHashSet<>(Arrays.asList(group.trim().split("\\s+OR\\s+"))));
        }
        Pattern hit = tokens.isEmpty() ? null : Pattern.compile("(?i)\\b(?:" + String.join("|", tokens) + ")\\w*");
        List<Object[]> matches = new ArrayList<>();
        for (JsonObject art : articles) {
            JsonObject issue = issues.get(str(art, "issueId"));
            String tkc = str(titles.get(issue.get("titleId").getAsLong()), "titleNkc");
            boolean allowed = !isPrerelease(issue) && hit != null;
            for (Set<String> filter : titleFilters) {
                allowed &= filter.contains(tkc);
            }
            String all = str(art, "name") + " " + str(art, "description") + " " + str(art, "text") + " " + art.get("keywords");
            for (String t : tokens) {
                allowed &= Pattern.compile("(?i)\\b" + t).matcher(all).find();
            }
            if (allowed) {
                int score = 3 * count(hit, str(art, "name")) + 2 * count(hit, str(art, "description"))
                        + count(hit, str(art, "text")) + 2 * count(hit, art.get("keywords").toString());
                matches.add(new Object[] { art, issue, tkc, score });
            }
        }
        // Only this sort value is honoured; any other falls back to score order, where Solr would
        // sort by the named field or reject an unknown one.
        if ("cover_sort_date desc".equals(q.get("sort"))) {
            matches.sort((x, y) -> str((JsonObject) y[1], "coverSortDate").compareTo(str((JsonObject) x[1], "coverSortDate")));
        } else {
            matches.sort((x, y) -> (Integer) y[3] - (Integer) x[3]);
        }
        // Facet parameters are not read: titles are always faceted and only titles with a match
        // appear, while Solr's default facet.mincount of 0 also lists codes with no hits.
        Map<String, Integer> facets = new LinkedHashMap<>();
        for (Object[] m : matches) {
            facets.merge((String) m[2], 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> facetList = new ArrayList<>(facets.entrySet());
        facetList.sort((x, y) -> y.getValue().equals(x.getValue()) ? x.getKey().compareTo(y.getKey()) : y.getValue() - x.getValue());
        List<String> facetArray = new ArrayList<>();
        for (Map.Entry<String, Integer> e : facetList) {
            facetArray.add(e.getKey());
            // Counts go out as strings; Solr's flat facet lists give them as numbers.
            facetArray.add(String.valueOf(e.getValue()));
        }
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        int rows = Integer.parseInt(q.getOrDefault("rows", "10"));
        List<Object> docs = new ArrayList<>();
        // Highlighting is filled whether or not hl=true is sent; Solr adds it only when asked.
        Map<String, Object> highlighting = new LinkedHashMap<>();
        for (Object[] m : matches.subList(Math.min(start, matches.size()), Math.min(start + rows, matches.size()))) {
            JsonObject art = (JsonObject) m[0];
            JsonObject issue = (JsonObject) m[1];
            // The fl parameter is ignored; every doc carries this fixed set of fields.
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("id", str(art, "uuid"));
            doc.put("content_id", str(art, "riUuid"));
            doc.put("cover_date", str(issue, "coverDate"));
            doc.put("cover_sort_date", str(issue, "coverSortDate"));
            doc.put("keywords", art.get("keywords"));
            doc.put("title", str(titles.get(issue.get("titleId").getAsLong()), "titleName"));
            doc.put("description", str(art, "description"));
            doc.put("title_key_code", m[2]);
            doc.put("article_name", str(art, "name"));
            doc.put("portrait_page_thumb_url", base + str(art, "thumb"));
            doc.put("image_base_url", coverBase(str(issue, "id")));
            docs.add(doc);
            Map<String, Object> hl = new LinkedHashMap<>();
            for (String[] field : new String[][] { { "article_name", "name" }, { "article_text", "text" }, { "description", "description" } }) {
                String value = str(art, field[1]);
                Matcher first = hit.matcher(value);
                if (first.find()) {
                    if ("text".equals(field[1]) && value.length() > 100) {
                        int from = Math.max(0, value.lastIndexOf(' ', Math.max(0, first.start() - 30)) + 1);
                        int to = value.lastIndexOf(' ', from + 100);
                        value = value.substring(from, to > first.end() ? to : Math.min(value.length(), from + 100));
                    }
                    // Matches are wrapped in <b> regardless of the request; Solr's highlighter
                    // uses <em> unless hl.simple.pre and hl.simple.post say otherwise.
                    hl.put(field[0], new String[] { hit.matcher(value).replaceAll("<b>$0</b>") });
                }
            }
            highlighting.put(str(art, "uuid"), hl);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("numFound", matches.size());
        response.put("start", start);
        response.put("docs", docs);
        Map<String, Object> body = new LinkedHashMap<>();
        // The header holds only status 0; Solr's also reports QTime.
        body.put("responseHeader", map("status", 0));
        body.put("response", response);
        body.put("facet_counts", map("facet_fields", map("title_key_code", facetArray)));
        body.put("highlighting", highlighting);
        return json(200, body);
    }

    private static int count(Pattern p, String s) {
        int n = 0;
        for (Matcher m = p.matcher(s); m.find(); ) {
            n++;
        }
        return n;
    }

    // =============================================================================================
    // metrics

    private Res metrics(Req r) {
        if (!is(r, "POST", "events")) {
            return notFound();
        }
        Session s = r.header("X-NIM-EVENT-AUTHTOKEN") == null ? null : sessions.get(r.header("X-NIM-EVENT-AUTHTOKEN"));
        Map<String, Object> batch = new LinkedHashMap<>();
        batch.put("received", now());
        batch.put("date", r.header("Date"));
        batch.put("userId", r.header("X-NIM-USERID"));
        batch.put("knownToken", s != null && s.event.equals(r.header("X-NIM-EVENT-AUTHTOKEN")));
        batch.put("gzip", "true".equals(r.query.get("gzip")));
        batch.put("body", r.body);
        metricsBatches.add(batch);
        return json(200, status("OK"));
    }
}
