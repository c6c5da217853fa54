/*
 * Test helper for a second user. The constructor registers a member with a unique nick on the
 * RestServer, and call sends form-encoded HTTP requests as that member against the /v1/ base. The
 * first call fetches an access token by password grant and caches it, and every later request
 * carries it as access_token. json, write and play are thin wrappers over call.
 */
package com.welnotec;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;

import stubs.server.RestServer;

/** Another member, registered on the REST stand-in and acting through its own HTTP calls. */
public final class Member {
    public static final String PASSWORD = "secret1";
    /** The age of a member made without a birthday (born 1990-03-04), as the app shows it after the nick. */
    public static final int AGE = Period.between(LocalDate.of(1990, 3, 4), LocalDate.now()).getYears();
    public final String nick;
    public final int id;
    private final String base;
    private String token;

    /** A male member from LT, born 1990-03-04. */
    public Member(RestServer server, String prefix) {
        this(server, prefix, "male", "1990-03-04", "LT");
    }

    public Member(RestServer server, String prefix, String gender, String birthday, String country) {
        // Prefix plus the last six digits of nanoTime, e.g. prefix ann and a nanoTime ending in
        // 123456 give ann123456.
        nick = prefix + System.nanoTime() % 1000000;
        id = server.createUser(nick, PASSWORD, gender, birthday, country);
        base = "http://127.0.0.1:" + server.getPort() + "/v1/";
    }

    /**
     * A call as this member, e.g. call("POST", "messages", "recipient_id", 5, "body", "hi") (logs in on first use; a call
     * makes the member online); returns the body, throws IllegalStateException on an error answer.
     */
    public String call(String method, String path, Object... params) throws Exception {
        if (token == null) {
            // Setting an empty token before the nested token request stops that request from
            // recursing here and leaves access_token out of it.
            token = "";
            token = JsonParser.parseString(call("POST", "auth/token", "grant_type", "password", "username", nick,
                    "password", PASSWORD)).getAsJsonObject().get("access_token").getAsString();
        }
        // access_token goes first when known, then each name and value pair with the value
        // URL-encoded; params must come in pairs, or params[i + 1] throws.
        StringBuilder q = new StringBuilder(token.isEmpty() ? "" : "access_token=" + token);
        for (int i = 0; i < params.length; i += 2) {
            q.append(q.length() > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode("" + params[i + 1], "UTF-8"));
        }
        boolean get = method.equals("GET");
        // GET sends the parameters in the URL; every other method sends the same string as a form
        // body.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path + (get ? "?" + q : "")).openConnection();
        c.setRequestMethod(method);
        if (!get) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(q.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // For codes of 400 and up the error stream is read; it can be null, which the loop guard
        // below allows for.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1; the > 0 test also stops on a zero-length read.
        for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        // An error answer becomes the exception message, with the path first.
        if (c.getResponseCode() >= 400) throw new IllegalStateException(path + ": " + body);
        return body.toString("UTF-8");
    }

    /** The same call's JSON answer. */
    public JsonElement json(String method, String path, Object... params) throws Exception {
        return JsonParser.parseString(call(method, path, params));
    }

    /** Writes to a member as this member's app does without XMPP (POST messages). */
    public void write(int to, String text) throws Exception {
        call("POST", "messages", "recipient_id", to, "body", text);
    }

    /** Answers the match game about another member as this member's app does. */
    public void play(int about, String decision) throws Exception {
        call("POST", "entertainment/matchgame/play", "user_id", about, "question_id", "1", "decision", decision);
    }
}
