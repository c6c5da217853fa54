package com.welnotec.profile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.RestServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a member's own REST calls, a gallery content provider, the texts a view shows. */
final class As {
    private As() {
    }

    /** A call to the REST stand-in as the member (password "secret1"), with its JSON answer. */
    static JsonElement call(RestServer server, String nick, String method, String path, Object... params) throws Exception {
        String token = JsonParser.parseString(send(server, "POST", "auth/token", "grant_type", "password",
                "username", nick, "password", "secret1")).getAsJsonObject().get("access_token").getAsString();
        Object[] all = new Object[params.length + 2];
        all[0] = "access_token";
        all[1] = token;
        System.arraycopy(params, 0, all, 2, params.length);
        return JsonParser.parseString(send(server, method, path, all));
    }

    private static String send(RestServer server, String method, String path, Object... params) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            q.append(q.length() > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode("" + params[i + 1], "UTF-8"));
        }
        boolean get = method.equals("GET");
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/v1/" + path + (get ? "?" + q : ""));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (!get) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(q.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }

    /** Every text shown under the view, one per line. */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /** A gallery app's provider (authority "gallery"): content://gallery/N is a JPEG with no file extension. */
    public static class Gallery extends ContentProvider {
        /** Registers the provider and the bytes content://gallery/N opens to. */
        static void install() {
            Robolectric.setupContentProvider(Gallery.class, "gallery");
            for (int i = 1; i <= 2; i++) {
                final byte[] bytes = ("picture " + i + " " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse("content://gallery/" + i), () -> new ByteArrayInputStream(bytes));
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }
}
