// Stand-in for the Telcoq SDK's servers (lt.telnolor.telcoqsdk): the scan server
// (https://api.scanservice.example/api/v1/: scan/settings, scan/save), the ping page
// (https://api.service.example/json/device_ping.json) and a speed-test server (download, upload), on
// the JDK's HttpServer, keeping the uploaded scans in memory. RestServer registers them beside the
// app's REST API (/v1/). Point the SDK at it with -Dtelcoq.api.url=http://127.0.0.1:PORT/api/v1/ and
// -Dtelcoq.ping.url=http://127.0.0.1:PORT/json/device_ping.json; the speed-test URLs come from the
// settings answer. The SDK's ICMP ping (telcoq.ping.host, telcoq.ping.cmd) needs no server.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static stubs.server.Store.map;

public final class ScanEndpoints {

    static final String SETTINGS = "/api/v1/scan/settings";
    static final String SAVE = "/api/v1/scan/save";
    static final String PING = "/json/device_ping.json";
    static final String DOWNLOAD = "/speedtest/download";
    static final String UPLOAD = "/speedtest/upload";

    /** Size of the download the settings answer points at; the SDK reads it for at most 8 s. */
    static final long DOWNLOAD_BYTES = 256L * 1024 * 1024;

    /** Id of this speed-test server, sent as server_id and uploaded back as api_scan[server]. */
    static final int SERVER_ID = 1;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final List<Map<String, String>> SCANS =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static volatile int scanType = 2;
    private static volatile int scanInterval = 3600;
    private static volatile long downloadBytes = DOWNLOAD_BYTES;

    private ScanEndpoints() {
    }

    public static void register(HttpServer s) {
        s.createContext(SETTINGS, new Endpoint("POST", SETTINGS, ScanEndpoints::settings));
        s.createContext(SAVE, new Endpoint("POST", SAVE, ScanEndpoints::save));
        s.createContext(PING, new Endpoint("GET", PING,
                exchange -> sendJson(exchange, 200, map("status", "ok", "time", System.currentTimeMillis()))));
        s.createContext(DOWNLOAD, new Endpoint("GET", DOWNLOAD, ScanEndpoints::download));
        s.createContext(UPLOAD, new Endpoint("POST", UPLOAD, exchange -> {
            long received = discard(exchange.getRequestBody());
            sendJson(exchange, 200, map("received", received));
        }));
    }

    /**
     * The scan type (1 passive, 2 active) and scan interval (seconds) that the next settings
     * answers carry.
     */
    public static void setScanSettings(int type, int intervalSeconds) {
        scanType = type;
        scanInterval = intervalSeconds;
    }

    /** Size of the download that the next settings answers point at (DOWNLOAD_BYTES until set). */
    public static void setDownloadBytes(long bytes) {
        downloadBytes = bytes;
    }

    /**
     * The scans uploaded to scan/save, oldest first, each as its api_scan[...] fields by name (e.g.
     * "download_speed", "scan_type", "app"). The list is live: a test may clear it.
     */
    public static List<Map<String, String>> savedScans() {
        return SCANS;
    }

    // --- endpoints

    /**
     * Form api_settings[latitude], [longitude] (the device's fix) and [app] (the API key). The
     * answer is the scan configuration for that place, with speed-test URLs on this server.
     */
    private static void settings(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange, "api_settings");
        if (form == null) {
            return;
        }
        Double latitude = coordinate(form.get("latitude"), 90);
        Double longitude = coordinate(form.get("longitude"), 180);
        if (latitude == null || longitude == null) {
            sendJson(exchange, 400, map("error", "invalid_location",
                    "error_description", "api_settings[latitude] and [longitude] must be coordinates"));
            return;
        }
        String base = "http://" + host(exchange);
        Map<String, Object> config = map(
                "enabled", true,
                "scan_type", scanType,
                "scan_interval", scanInterval,
                "server_id", SERVER_ID,
                "download_url", base + DOWNLOAD + "?bytes=" + downloadBytes,
                "upload_url", base + UPLOAD);
        sendJson(exchange, 200, config);
    }

    /** Form api_scan[...]: one scan, stored as sent. */
    private static void save(HttpExchange exchange) throws IOException {
        Map<String, String> scan = form(exchange, "api_scan");
        if (scan == null) {
            return;
        }
        int id;
        synchronized (SCANS) {
            SCANS.add(scan);
            id = SCANS.size();
        }
        sendJson(exchange, 200, map("status", "ok", "id", id));
    }

    /** ?bytes=N random bytes (DOWNLOAD_BYTES without it); a reader may stop early. */
    private static void download(HttpExchange exchange) throws IOException {
        long size = DOWNLOAD_BYTES;
        Map<String, String> params = new LinkedHashMap<String, String>();
        Call.parseForm(exchange.getRequestURI().getRawQuery(), params);
        if (params.containsKey("bytes")) {
            try {
                size = Long.parseLong(params.get("bytes"));
            } catch (NumberFormatException e) {
                size = -1;
            }
            if (size < 0) {
                sendJson(exchange, 400, map("error", "invalid_size", "error_description", "bytes must be a count"));
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        byte[] buffer = new byte[64 * 1024];
        new Random().nextBytes(buffer);
        OutputStream out = exchange.getResponseBody();
        try {
            long left = size;
            while (left > 0) {
                int n = (int) Math.min(buffer.length, left);
                out.write(buffer, 0, n);
                left -= n;
            }
            out.close();
        } catch (IOException e) {
            // the client stopped reading (its 8 s are over)
        }
    }

    // --- helpers

    /** Answers 404 off its path and 405 for other methods; otherwise serve handles the call. */
    private static final class Endpoint implements HttpHandler {
        private final String method;
        private final String path;
        private final HttpHandler serve;

        Endpoint(String method, String path, HttpHandler serve) {
            this.method = method;
            this.path = path;
            this.serve = serve;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    sendJson(exchange, 404, map("error", "not_found", "error_description", "No endpoint " + exchange.getRequestURI().getPath()));
                } else if (!exchange.getRequestMethod().equalsIgnoreCase(method)) {
                    exchange.getResponseHeaders().set("Allow", method);
                    sendJson(exchange, 405, map("error", "method_not_allowed", "error_description", method + " only"));
                } else {
                    serve.handle(exchange);
                }
            } catch (IOException e) {
                // the client went away
            } catch (RuntimeException e) {
                e.printStackTrace();
                sendJson(exchange, 500, map("error", "server_error", "error_description", String.valueOf(e)));
            } finally {
                exchange.close();
            }
        }
    }

    /** Host and port the client addressed, so URLs sent back reach this same server. */
    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return host;
    }

    private static Double coordinate(String value, double limit) {
        if (value == null) {
            return null;
        }
        try {
            double d = Double.parseDouble(value);
            return Double.isNaN(d) || Math.abs(d) > limit ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The url-encoded form fields named group[name], by name; null after answering 401 when
     * group[app] (the API key) is missing.
     */
    private static Map<String, String> form(HttpExchange exchange, String group) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        Call.parseForm(new String(Call.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String prefix = group + "[";
        for (Map.Entry<String, String> field : params.entrySet()) {
            String key = field.getKey();
            if (key.startsWith(prefix) && key.endsWith("]")) {
                fields.put(key.substring(prefix.length(), key.length() - 1), field.getValue());
            }
        }
        String app = fields.get("app");
        if (app == null || app.isEmpty()) {
            sendJson(exchange, 401, map("error", "api_key_missing", "error_description", group + "[app] is required"));
            return null;
        }
        return fields;
    }

    private static long discard(InputStream in) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            total += n;
        }
        return total;
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
