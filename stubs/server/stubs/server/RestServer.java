// Stand-in for the app's REST API server (https://api.service.example/v1/): a small working server on the
// JDK's HttpServer that keeps its data in memory (Store) and serves every endpoint of com.welnotec.rest.API
// under /v1/. Point the app at it with -Dwelnotec.api.url=http://127.0.0.1:PORT/v1/.
// Tokens: OAuth2-style grants at auth/token, sent back by the app as the access_token query parameter.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the API on the JDK HttpServer under /v1/, finding each handler by the key "METHOD path"
 * that AccountApi and SocialApi register through route. Each request first checks for a gift
 * picture from the classpath; if it is not one, the rest runs under the store lock: a files/N
 * download from the store, or a route lookup, then a one-shot failNext or dropNext, then the token
 * check, then the handler. A handler that returns null answers {"success":1}. The public seeding
 * methods take the same lock, so tests can change data while requests run. /hits/ only records the
 * URI it was asked for. The chat hooks post a form to the base address named by a system property,
 * skip the post when that property is unset, and only log a failure.
 */
public class RestServer {

    static final String PREFIX = "/v1/";

    enum Auth { NONE, CLIENT, ACCOUNT }

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final Auth auth;
        final Handler handler;

        Route(Auth auth, Handler handler) {
            this.auth = auth;
            this.handler = handler;
        }
    }

    final Store store = new Store();
    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private final java.util.Set<String> failing = new java.util.HashSet<>();
    private final java.util.Set<String> dropping = new java.util.HashSet<>();

    private RestServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext(PREFIX, this::handle);
        AccountApi.routes(this);
        SocialApi.routes(this);
        route("POST", "xmpp/message", Auth.NONE, this::fromXmpp);
        ScanEndpoints.register(http);
        http.createContext("/hits/", this::hit);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    /** Starts serving on the port; 0 takes any free port (see getPort()). */
    public static RestServer start(int port) throws IOException {
        return new RestServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Arguments: [port [nick:password:gender:yyyy-MM-dd:country ...]]; each further argument
     * registers a member.
     */
    public static void main(String[] args) throws IOException {
        RestServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) {
            String[] u = args[i].split(":");
            System.out.println("member " + u[0] + ": id " + server.createUser(u[0], u[1], u[2], u[3], u[4]));
        }
        System.out.println("REST API stand-in: http://127.0.0.1:" + server.getPort() + PREFIX);
    }

    void route(String method, String path, Auth auth, Handler handler) {
        routes.put(method + " " + path, new Route(auth, handler));
    }

    // --- seeding, for tests and the start command

    /**
     * Registers a member as site/register does (gender "male"/"female", birthday yyyy-MM-dd, ISO
     * country code) and returns its id.
     */
    public int createUser(String nick, String password, String gender, String birthday, String countryCode) {
        synchronized (store) {
            return AccountApi.newUser(this, nick, password, nick.toLowerCase() + "@mail.example", gender, birthday,
                    countryCode, 0);
        }
    }

    /**
     * Sets a stored profile value of a member as is, e.g. "msisdn", "vip" ("1"), "coins", "name",
     * "city_id", or a profile fact's code.
     */
    public void set(int userId, String key, String value) {
        synchronized (store) {
            store.user(userId).p.put(key, value);
        }
    }

    /** Moves a member's last hourly reward an hour back, as if that hour had passed: the next app/rewards grants one. */
    public void moveHourlyRewardBack(int userId) {
        synchronized (store) {
            store.user(userId).lastHourly -= 3600 * 1000L;
        }
    }

    /** Links a Facebook access token to a member, as site/register's fb_token does. */
    public void linkFacebook(int userId, String fbToken) {
        synchronized (store) {
            store.user(userId).fbToken = fbToken;
        }
    }

    /** The push tokens a member has registered through push/gcm/register (a copy). */
    public java.util.Set<String> pushTokens(int userId) {
        synchronized (store) {
            return new java.util.HashSet<>(store.pushTokens.getOrDefault(userId, new java.util.HashSet<String>()));
        }
    }

    /** Stores a message from one member to another as POST messages does (and hands it to the chat hook). */
    public void sendMessage(int senderId, int recipientId, String text) {
        synchronized (store) {
            message(senderId, recipientId, text, null);
        }
    }

    /**
     * Serves this ad for the zone before those of data.json: type text or html with a string body, or media with
     * a body map (src, width, height, mime).
     */
    public void addAd(String zone, String type, Object body, String clickUrl) {
        synchronized (store) {
            com.google.gson.JsonArray ads = new com.google.gson.JsonArray();
            ads.add(new com.google.gson.Gson().toJsonTree(Store.map("zone", zone, "type", type, "body", body, "clickUrl", clickUrl)));
            ads.addAll(store.data.getAsJsonArray("ads"));
            store.data.add("ads", ads);
        }
    }

    /** The requests (path?query) that reached /hits/..., e.g. a tracking pixel pointed there, oldest first. */
    public java.util.List<String> hits() {
        synchronized (hits) {
            return new java.util.ArrayList<>(hits);
        }
    }

    private final java.util.List<String> hits = new java.util.ArrayList<>();

    private void hit(HttpExchange exchange) throws IOException {
        synchronized (hits) {
            hits.add(exchange.getRequestURI().toString());
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /** Stores a photo of a member as profile/photos does (type "standart", "other" or "private"); returns its id. */
    public int addPhoto(int userId, String type, String mime, byte[] bytes) throws Exception {
        synchronized (store) {
            return AccountApi.addPhoto(store, store.user(userId), type, new Store.Upload(mime, bytes));
        }
    }

    /** Lifetimes of new access and refresh tokens, in seconds. */
    public void setTokenLifetime(long accessSeconds, long refreshSeconds) {
        synchronized (store) {
            store.accessLifetime = accessSeconds;
            store.refreshLifetime = refreshSeconds;
        }
    }

    /** The next call of an endpoint, e.g. "GET location/cities", answers 500 server_error, as a failing server would. */
    public void failNext(String endpoint) {
        synchronized (store) {
            failing.add(endpoint);
        }
    }

    /** The next call of an endpoint gets no answer: the connection is closed, as when the network drops. */
    public void dropNext(String endpoint) {
        synchronized (store) {
            dropping.add(endpoint);
        }
    }

    // --- hooks for the chat server: stubs/xmpp (prosody with mod_welnotec), when -Dwelnotec.xmpp.http names its
    // endpoints (http://127.0.0.1:PORT/welnotec/); it copies the messages members send over XMPP to xmpp/message.

    /**
     * Called after a member is registered or changed the password: the XMPP account nick/password is made
     * here, or its password follows.
     */
    void onAccountChanged(String nick, String password) {
        xmpp("user", "nick", nick, "password", password);
    }

    /** Called for every message the API stores (posted, or made by a friend request, gift, file ...): delivered over XMPP. */
    void onMessageStored(Store.Msg message) {
        Map<String, String> meta = message.meta == null ? new HashMap<>() : message.meta;
        xmpp("message", "from", store.user(message.sender).nick, "to", store.user(message.recipient).nick, "body", message.text,
                "type", meta.get("type"), "url", meta.get("url"), "mime", meta.get("mime"));
    }

    /** A chat message a member sent over XMPP (from, to: nicks; body), copied here by the chat server: stored only. */
    private Object fromXmpp(Call call) {
        Store.User from = store.byNick(call.need("from")), to = store.byNick(call.need("to"));
        if (from == null || to == null) throw new Call.Fail(404, "not_found", "No such user");
        store.addMessage(from.id, to.id, call.need("body"), null);
        return null;
    }

    /** Posts the form (null values left out) to the chat server's endpoint, when one is set. */
    private static void xmpp(String path, String... params) {
        String base = System.getProperty("welnotec.xmpp.http");
        if (base == null) return;
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] == null) continue;
                form.append(form.length() > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) System.err.println("chat server: " + path + " answered " + c.getResponseCode());
            c.disconnect();
        } catch (IOException e) {
            System.err.println("chat server: " + path + ": " + e);
        }
    }

    /** Stores a message (meta null for plain text) and tells the chat hook. */
    Store.Msg message(int sender, int recipient, String text, Map<String, String> meta) {
        Store.Msg m = store.addMessage(sender, recipient, text, meta);
        onMessageStored(m);
        return m;
    }

    // --- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        Call call = null;
        try {
            call = new Call(exchange, exchange.getRequestURI().getPath().substring(PREFIX.length()));
            if (call.path.matches("gifts/\\d+\\.png")) { // the gift pictures of goods/gifts, beside data.json
                try (java.io.InputStream png = RestServer.class.getResourceAsStream(call.path.replace("gifts/", "gift-"))) {
                    if (png == null) throw new Call.Fail(404, "not_found", "No such gift");
                    call.send(200, "image/png", com.google.common.io.ByteStreams.toByteArray(png));
                }
                return;
            }
            Object body;
            synchronized (store) {
                if (call.path.matches("files/\\d+")) {
                    Store.Upload file = store.files.get(Integer.valueOf(call.path.substring(6)));
                    if (file == null) throw new Call.Fail(404, "not_found", "No such file");
                    call.send(200, file.mime, file.bytes);
                    return;
                }
                String endpoint = call.method + " " + call.path;
                Route route = routes.get(endpoint);
                if (route == null) throw new Call.Fail(404, "not_found", "No endpoint " + endpoint);
                if (failing.remove(endpoint)) throw new Call.Fail(500, "server_error", "Set to fail by failNext");
                if (dropping.remove(endpoint)) return; // closed below, unanswered
                if (route.auth != Auth.NONE) authorize(call, route.auth);
                body = route.handler.handle(call);
            }
            call.send(200, body == null ? Store.map("success", 1) : body);
        } catch (Call.Fail f) {
            if (call != null) call.send(f.status, f.body);
        } catch (Exception e) {
            e.printStackTrace();
            if (call != null) call.send(500, Store.map("error", "server_error", "error_description", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** 401 invalid_token / expired_token as the app's RestQueue expects them. */
    private void authorize(Call call, Auth auth) {
        String token = call.get("access_token");
        Store.Grant grant = token == null ? null : store.accessTokens.get(token);
        if (grant == null) throw new Call.Fail(401, "invalid_token", "Unknown access token");
        if (System.currentTimeMillis() > grant.expires) throw new Call.Fail(401, "expired_token", "The access token expired");
        if (grant.user != 0) {
            call.user = store.user(grant.user);
            call.user.lastSeen = System.currentTimeMillis();
        }
        if (auth == Auth.ACCOUNT) call.me();
    }
}
