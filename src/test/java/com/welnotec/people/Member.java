package com.welnotec.people;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubs.server.RestServer;

/** Another member, registered on the REST stand-in and acting through its own HTTP calls. */
final class Member {
    final String nick;
    final int id;
    private final String base;
    private String token;

    Member(RestServer server, String prefix, String gender, String birthday, String country) {
        nick = prefix + System.nanoTime() % 1000000;
        id = server.createUser(nick, "secret1", gender, birthday, country);
        base = "http://127.0.0.1:" + server.getPort() + "/v1/";
    }

    /** A call as this member (logs in on first use, which also makes the member online); returns the body. */
    String call(String method, String path, String... params) throws Exception {
        if (token == null) {
            token = "";
            token = JsonParser.parseString(call("POST", "auth/token", "grant_type", "password", "username", nick,
                    "password", "secret1")).getAsJsonObject().get("access_token").getAsString();
        }
        StringBuilder q = new StringBuilder(token.isEmpty() ? "" : "access_token=" + token);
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

    /** Answers the match game about another member as this member's app does. */
    void play(int about, String decision) throws Exception {
        call("POST", "entertainment/matchgame/play", "user_id", "" + about, "question_id", "1", "decision", decision);
    }
}
