// Stand-in for the REST API server (see RestServer): one HTTP call, with the parameters as the app sends
// them (query string, url-encoded form, multipart parts) and the JSON answer or error body.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns one HTTP exchange into a parameter map and an upload map, then writes the answer. The
 * query string is read first and the body second, so a form or multipart field overwrites a query
 * parameter of the same name. Multipart parts with a filename go to files, with
 * application/octet-stream when the part has no Content-Type; other parts go to params. Handlers
 * read values through get, need, num and me, and the last three throw Fail, which the dispatcher
 * turns into a JSON error body. Every answer is sent with Cache-Control no-cache.
 */
final class Call {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** An error answer: {"error": error, "error_description": description} plus extra keys. */
    static final class Fail extends RuntimeException {
        final int status;
        final Map<String, Object> body;

        Fail(int status, String error, String description) {
            super(error);
            this.status = status;
            this.body = Store.map("error", error, "error_description", description);
        }

        Fail with(String key, Object value) {
            body.put(key, value);
            return this;
        }
    }

    final HttpExchange exchange;
    final String method, path;
    /** Query and form parameters; form values win. */
    final Map<String, String> params = new HashMap<>();
    final Map<String, Store.Upload> files = new HashMap<>();
    /** The address files are served under, e.g. http://127.0.0.1:8080/v1/ */
    final String base;
    /** The member of an account token; null for a client token. */
    Store.User user;

    Call(HttpExchange exchange, String path) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = path;
        this.base = "http://" + exchange.getRequestHeaders().getFirst("Host") + RestServer.PREFIX;
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) parseMultipart(body, m.group(1));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Adds the pairs of a url-encoded form or query (null for none) to into. */
    static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = header(headers, "(?:^|[;\\s])name=\"([^\"]*)\"");
            String filename = header(headers, "filename=\"([^\"]*)\"");
            if (filename == null) {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                String mime = header(headers, "(?i)Content-Type:\\s*([^\\s;]+)");
                files.put(name, new Store.Upload(mime == null ? "application/octet-stream" : mime, data));
            }
            pos = next;
        }
    }

    private static String header(String headers, String regex) {
        Matcher m = Pattern.compile(regex).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    String get(String key) {
        return params.get(key);
    }

    /** A required parameter. */
    String need(String key) {
        String v = params.get(key);
        if (v == null) throw new Fail(400, "invalid_request", "Missing parameter " + key);
        return v;
    }

    int num(String key, int otherwise) {
        String v = params.get(key);
        try {
            return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "invalid_request", "Not a number: " + key);
        }
    }

    /** The member calling; fails for a client token. */
    Store.User me() {
        if (user == null) throw new Fail(403, "access_denied", "An account token is needed");
        return user;
    }

    void send(int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        send(status, "application/json; charset=UTF-8", bytes);
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // Side-effecting GETs must not come out of Volley's cache.
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
