package com.welnotec.inbox;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubs.server.RestServer;

/** The other member of a chat: registered on the REST stand-in and acting through its own HTTP calls. */
final class Peer {
    static final String PASSWORD = "secret1";
    /** The age every peer has (born 1990-03-04), as the app shows it after the nick. */
    static final int AGE = java.time.Period.between(java.time.LocalDate.of(1990, 3, 4), java.time.LocalDate.now()).getYears();
    final String nick;
    final int id;
    private final String base;
    private final String token;

    Peer(RestServer server, String prefix) throws Exception {
        nick = prefix + System.nanoTime() % 100000;
        id = server.createUser(nick, PASSWORD, "male", "1990-03-04", "LT");
        base = "http://127.0.0.1:" + server.getPort() + "/v1/";
        token = JsonParser.parseString(call("POST", "auth/token", "grant_type", "password", "username", nick,
                "password", PASSWORD)).getAsJsonObject().get("access_token").getAsString();
    }

    /** A call as this member, e.g. call("POST", "messages", "recipient_id", "5", "body", "hi"); returns the body. */
    String call(String method, String path, String... params) throws Exception {
        StringBuilder q = new StringBuilder(token == null ? "" : "access_token=" + token);
        for (int i = 0; i < params.length; i += 2) {
            q.append(q.length() > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        boolean get = method.equals("GET");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path + (get ? "?" + q : "")).openConnection();
        c.setRequestMethod(method);
        if (!get) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(q.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        if (c.getResponseCode() >= 400) throw new IllegalStateException(path + ": " + body);
        return body.toString("UTF-8");
    }

    /** Writes to a member as this member's app does without XMPP (POST messages). */
    void write(int to, String text) throws Exception {
        call("POST", "messages", "recipient_id", "" + to, "body", text);
    }
}
