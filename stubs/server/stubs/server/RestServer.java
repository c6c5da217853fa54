// Stand-in for the app's REST API server (https://api.service.example/v1/): a small working server on the
// JDK's HttpServer that keeps its data in memory (Store) and serves every endpoint of com.welnotec.rest.API
// under /v1/. Point the app at it with -Dwelnotec.api.url=http://127.0.0.1:PORT/v1/.
// Tokens: OAuth2-style grants at auth/token, sent back by the app as the access_token query parameter.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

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

    private RestServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext(PREFIX, this::handle);
        AccountApi.routes(this);
        SocialApi.routes(this);
        ScanEndpoints.register(http);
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

    /** Lifetimes of new access and refresh tokens, in seconds. */
    public void setTokenLifetime(long accessSeconds, long refreshSeconds) {
        synchronized (store) {
            store.accessLifetime = accessSeconds;
            store.refreshLifetime = refreshSeconds;
        }
    }

    // --- hooks for the chat server

    /** Called after a member is registered: the XMPP account nick/password is to be made here. */
    void onUserRegistered(String nick, String password) {
    }

    /** Called after a member changed the password: the XMPP account's password is to follow. */
    void onPasswordChanged(String nick, String password) {
    }

    /** Called for every message the API stores (posted, or made by a friend request, gift, file ...). */
    void onMessageStored(Store.Msg message) {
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
            Object body;
            synchronized (store) {
                if (call.path.matches("files/\\d+")) {
                    Store.Upload file = store.files.get(Integer.valueOf(call.path.substring(6)));
                    if (file == null) throw new Call.Fail(404, "not_found", "No such file");
                    call.send(200, file.mime, file.bytes);
                    return;
                }
                Route route = routes.get(call.method + " " + call.path);
                if (route == null) throw new Call.Fail(404, "not_found", "No endpoint " + call.method + " " + call.path);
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
