// Stand-in for the REST API server (see RestServer): tokens (auth/token), sign-up and Facebook credentials
// (site/*), the member's own profile, photos, stats and settings (profile/*) and push tokens (push/gcm/*).
package stubs.server;

import stubs.server.Call.Fail;
import stubs.server.RestServer.Auth;
import stubs.server.Store.User;

import com.google.gson.JsonElement;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import static stubs.server.Store.key;
import static stubs.server.Store.map;

final class AccountApi {

    private static final String NICK = "[A-Za-z0-9_]{3,20}";

    private AccountApi() {
    }

    static void routes(final RestServer s) {
        final Store st = s.store;

        s.route("POST", "auth/token", Auth.NONE, c -> {
            switch (c.need("grant_type")) {
                case "client_credentials":
                    return issue(st, 0, null);
                case "password":
                    User u = byLogin(st, c.need("username"));
                    if (u == null || !u.password.equals(c.need("password"))) {
                        throw new Fail(400, "invalid_grant", "Wrong nick or password");
                    }
                    st.served.remove(u.id); // a new session may be handed the match game's unanswered members again
                    return issue(st, u.id, null);
                case "refresh_token":
                    Store.Grant g = st.refreshTokens.get(c.need("refresh_token"));
                    if (g == null) throw new Fail(401, "invalid_token", "Unknown refresh token");
                    if (System.currentTimeMillis() > g.expires) throw new Fail(400, "expired_token", "The refresh token expired");
                    return issue(st, g.user, g.refresh);
                default:
                    throw new Fail(400, "unsupported_grant_type", c.get("grant_type"));
            }
        });

        s.route("POST", "site/register", Auth.CLIENT, c -> {
            int id = newUser(s, c.need("nick"), c.need("password"), c.need("email"), c.need("gender"), c.need("birthday"),
                    c.need("country_code"), c.num("city_id", 0));
            st.user(id).fbToken = c.get("fb_token");
            return map("id", id);
        });

        s.route("GET", "site/credentials/fb", Auth.CLIENT, c -> {
            String token = c.need("fb_token");
            for (User u : st.users.values()) {
                if (token.equals(u.fbToken)) return map("username", u.nick, "password", u.password);
            }
            throw new Fail(400, "failed", "No account is linked to this Facebook user");
        });

        s.route("POST", "profile/password/reset", Auth.CLIENT, c -> {
            User u = byLogin(st, c.need("input"));
            if (u == null) throw new Fail(400, "invalid_input", "No member with this nick or e-mail");
            st.passwordResets.add(strings("user", "" + u.id, "time", "" + Store.now()));
            return null;
        });

        // --- profiles

        s.route("GET", "profile", Auth.ACCOUNT, c -> {
            User me = c.me(), u = c.get("id") == null ? me : st.user(c.num("id", 0));
            String fields = c.get("fields");
            if (u != me && fields != null && fields.contains("standart")) {
                // a full profile view counts as a visit
                st.visits.remove(key(me.id, u.id));
                st.visits.put(key(me.id, u.id), Store.now());
            }
            return Store.only(st.user(me, u, c.base), fields);
        });

        s.route("POST", "profile/violent/block", Auth.ACCOUNT, c -> {
            st.blocks.add(key(c.me().id, st.user(c.num("id", 0)).id));
            return null;
        });
        s.route("POST", "profile/violent/unblock", Auth.ACCOUNT, c -> {
            st.blocks.remove(key(c.me().id, c.num("id", 0)));
            return null;
        });
        s.route("POST", "profile/violent/report", Auth.ACCOUNT, c -> {
            st.reports.add(strings("user", "" + c.me().id, "reported", "" + st.user(c.num("id", 0)).id,
                    "reason", c.get("reason")));
            return null;
        });
        s.route("POST", "profile/wink", Auth.ACCOUNT, c -> {
            st.winks.add(key(c.me().id, st.user(c.num("id", 0)).id));
            return null;
        });

        s.route("GET", "profile/filter", Auth.ACCOUNT, c -> {
            Map<String, String> f = c.me().filter;
            String country = f.get("country");
            int city = Integer.parseInt(f.get("city_id"));
            return map("filter", map("age_from", Integer.valueOf(f.get("age_from")), "age_to", Integer.valueOf(f.get("age_to")),
                    "country", country, "country_name", Store.isEmpty(country) ? null : new Locale("", country).getDisplayCountry(Locale.ENGLISH),
                    "city_id", city, "city_name", st.cityName(city), "gender", Store.isEmpty(f.get("gender")) ? null : f.get("gender")),
                    "bounds", st.data.get("age_bounds"));
        });

        s.route("POST", "profile/filter", Auth.ACCOUNT, c -> {
            String gender = c.get("gender") == null ? "" : c.get("gender").toLowerCase(Locale.ENGLISH);
            if (!gender.isEmpty() && !gender.equals("male") && !gender.equals("female")) {
                throw new Fail(400, "invalid_request", "gender");
            }
            int from = c.num("age_from", 18), to = c.num("age_to", 99);
            if (from > to) throw new Fail(400, "invalid_request", "age_from is above age_to");
            Map<String, String> f = c.me().filter;
            f.put("gender", gender);
            f.put("country", c.get("country") == null ? "" : c.get("country").toUpperCase(Locale.ENGLISH));
            f.put("city_id", "" + c.num("city_id", 0));
            f.put("age_from", "" + from);
            f.put("age_to", "" + to);
            return null;
        });

        s.route("POST", "profile/edit", Auth.ACCOUNT, c -> edit(st, c.me(), c.params));

        s.route("GET", "profile/edit", Auth.ACCOUNT, c -> {
            User me = c.me();
            Map<String, Object> m = map("nick", me.nick, "gender", me.p.get("gender"), "birthday", me.p.get("birthday"),
                    "name", me.p.get("name"), "country", me.p.get("country"), "city_id", me.num("city_id"),
                    "height", me.num("height"), "school", me.num("school"), "university", me.num("university"));
            for (String t : Store.TEXTS) m.put(t, me.p.get(t));
            for (String f : Store.FACTS) m.put(f, me.num(f));
            List<Integer> looking = new ArrayList<>();
            for (String code : me.p.getOrDefault("looking_for", "").split(",")) {
                if (!code.trim().isEmpty()) looking.add(Integer.valueOf(code.trim()));
            }
            m.put("looking_for", looking);
            return Store.only(m, c.get("fields"));
        });

        s.route("GET", "profile/edit/selectable", Auth.ACCOUNT, c -> {
            Map<String, Object> m = map("success", 1);
            for (String f : c.need("fields").split(",")) {
                if (st.selectable(f) != null) m.put(f, st.selectable(f));
            }
            return m;
        });

        s.route("GET", "profile/edit/schools", Auth.ACCOUNT, c -> byCity(st, "schools", c.num("city_id", 0)));
        s.route("GET", "profile/edit/universities", Auth.ACCOUNT, c -> byCity(st, "universities", c.num("city_id", 0)));

        s.route("POST", "profile/edit/password", Auth.ACCOUNT, c -> {
            User me = c.me();
            if (!me.password.equals(c.need("current"))) throw new Fail(400, "invalid_current", "The current password is wrong");
            if (c.need("new").isEmpty()) throw new Fail(400, "invalid_password", "The new password is empty");
            me.password = c.get("new");
            s.onAccountChanged(me.nick, me.password);
            return null;
        });

        s.route("GET", "profile/stats", Auth.ACCOUNT, c -> {
            User me = c.me();
            int friends = 0, others = 0;
            for (Store.Msg m : st.messages) {
                if (m.recipient == me.id && !m.read && !m.hiddenFor.contains(me.id)) {
                    if (st.friends.contains(key(me.id, m.sender))) friends++;
                    else others++;
                }
            }
            return map("messages_friends", friends, "messages_others", others, "vip", st.vip(me), "coins", me.num("coins"));
        });

        s.route("GET", "profile/stats/visits", Auth.ACCOUNT, c -> {
            User me = c.me();
            List<Object> list = new ArrayList<>();
            List<Map.Entry<String, Integer>> visits = new ArrayList<>(st.visits.entrySet());
            for (int i = visits.size() - 1; i >= 0; i--) {
                String[] pair = visits.get(i).getKey().split(":");
                if (Integer.parseInt(pair[1]) != me.id || !st.users.containsKey(Integer.valueOf(pair[0]))) continue;
                User u = st.user(Integer.parseInt(pair[0]));
                String avatar = st.avatar(u, c.base);
                list.add(Store.only(map("added", visits.get(i).getValue(), "user_id", u.id, "user_nick", u.nick,
                        "user_online", st.online(u) ? 1 : 0, "user_thumb2", avatar, "user_thumb", avatar,
                        "user_photo_stats", st.photoStats(u)), c.get("fields")));
            }
            return page(c, list);
        });

        s.route("GET", "profile/stats/votes", Auth.ACCOUNT, c -> {
            User me = c.me();
            List<Object> list = new ArrayList<>();
            List<Store.Vote> votes = new ArrayList<>(st.votes.values());
            for (int i = votes.size() - 1; i >= 0; i--) {
                Store.Vote v = votes.get(i);
                Store.Photo ph = st.photos.get(v.photo);
                if (ph == null || ph.owner != me.id || !st.users.containsKey(v.voter)) continue;
                User u = st.user(v.voter);
                String avatar = st.avatar(u, c.base), picture = c.base + "files/" + ph.file;
                list.add(Store.only(map("user_id", u.id, "user_online", st.online(u) ? 1 : 0, "user_thumb", avatar,
                        "user_thumb2", avatar, "user_photo_stats", st.photoStats(u), "value", v.value,
                        "picture_thumb", picture, "picture_thumb2", picture, "added", v.time), c.get("fields")));
            }
            return page(c, list);
        });

        // --- photos

        s.route("POST", "profile/photos", Auth.ACCOUNT, c -> {
            Store.Upload picture = c.files.get("picture");
            if (picture == null || picture.bytes.length == 0) throw new Fail(400, "invalid_request", "No picture");
            return map("success", 1, "id", addPhoto(st, c.me(), c.need("type"), picture));
        });

        s.route("GET", "profile/photos/delete", Auth.ACCOUNT, c -> {
            Store.Photo ph = ownPhoto(st, c);
            st.photos.remove(ph.id);
            st.files.remove(ph.file);
            st.votes.values().removeIf(v -> v.photo == ph.id);
            return null;
        });

        s.route("GET", "profile/photos/rotate", Auth.ACCOUNT, c -> {
            Store.Photo ph = ownPhoto(st, c);
            Store.Upload picture = st.files.get(ph.file);
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(picture.bytes));
            if (in == null) throw new Fail(400, "invalid_image", "The photo is not a picture that can be turned");
            // a quarter turn clockwise: (x, y) goes to (height - y, x)
            BufferedImage out = new BufferedImage(in.getHeight(), in.getWidth(),
                    in.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.translate(in.getHeight(), 0);
            g.rotate(Math.PI / 2);
            g.drawImage(in, 0, 0, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!ImageIO.write(out, picture.mime.substring(picture.mime.indexOf('/') + 1), bytes)) {
                throw new Fail(400, "invalid_image", "No writer for " + picture.mime);
            }
            // a new file, so that the turned picture has a new address and no cache shows the old one
            st.files.remove(ph.file);
            ph.file = st.newId();
            st.files.put(ph.file, new Store.Upload(picture.mime, bytes.toByteArray()));
            return null;
        });

        s.route("GET", "profile/photos/main", Auth.ACCOUNT, c -> {
            Store.Photo ph = ownPhoto(st, c);
            // the main photo is the first profile photo: the one the avatar and thumbnails come from
            ph.type = "standart";
            Map<Integer, Store.Photo> others = new LinkedHashMap<>(st.photos);
            others.remove(ph.id);
            st.photos.clear();
            st.photos.put(ph.id, ph);
            st.photos.putAll(others);
            return null;
        });

        s.route("GET", "profile/photos/vote", Auth.ACCOUNT, c -> {
            User me = c.me();
            Store.Photo ph = st.photos.get(c.num("id", 0));
            int rate = c.num("rate", 0);
            if (ph == null) throw new Fail(404, "not_found", "No such photo");
            if (ph.owner == me.id || (rate < 1 || rate > 5) && rate != 10) throw new Fail(400, "invalid_request", "rate");
            if (rate == 10 && !st.vip(me)) throw new Fail(403, "not_vip", "Only VIP members can give 10");
            Store.Vote v = new Store.Vote();
            v.voter = me.id;
            v.photo = ph.id;
            v.value = rate;
            v.time = Store.now();
            st.votes.remove(key(me.id, ph.id));
            st.votes.put(key(me.id, ph.id), v);
            return null;
        });

        s.route("GET", "profile/photos/private/request", Auth.ACCOUNT, c -> {
            User me = c.me(), owner = st.user(c.num("user_id", 0));
            if (!"active".equals(st.accessStatus(me, owner))) {
                st.privateAccess.put(key(me.id, owner.id), "waiting");
                s.message(me.id, owner.id, "Private photo request", Store.meta("private_photo_request", null, null));
            }
            return null;
        });

        s.route("GET", "profile/photos/private/confirm", Auth.ACCOUNT, c -> {
            User me = c.me(), viewer = st.user(c.num("user_id", 0));
            if ("none".equals(st.accessStatus(viewer, me))) throw new Fail(404, "not_found", "No request from this member");
            st.privateAccess.put(key(viewer.id, me.id), "active");
            s.message(me.id, viewer.id, "Private photos shared", Store.meta("private_photo_confirm", null, null));
            return null;
        });

        // --- push

        s.route("POST", "push/gcm/register", Auth.ACCOUNT, c -> {
            st.pushTokens.computeIfAbsent(c.me().id, k -> new HashSet<>()).add(c.need("token"));
            return logDevice(st, c);
        });
        s.route("POST", "push/gcm/unregister", Auth.ACCOUNT, c -> {
            st.pushTokens.getOrDefault(c.me().id, new HashSet<>()).remove(c.need("token"));
            return null;
        });
    }

    private static Store.Photo ownPhoto(Store st, Call c) {
        Store.Photo ph = st.photos.get(c.num("id", 0));
        if (ph == null || ph.owner != c.me().id) throw new Fail(404, "not_found", "No such photo of yours");
        return ph;
    }

    /** Stores a member's photo as profile/photos does (type "standart", "other" or "private"); returns its id. */
    static int addPhoto(Store st, User me, String type, Store.Upload picture) throws Exception {
        if (!Arrays.asList(Store.PHOTO_TYPES).contains(type)) throw new Fail(400, "invalid_request", "type");
        String sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(picture.bytes));
        for (Store.Photo ph : st.photos(me, null)) {
            if (ph.sha.equals(sha)) throw new Fail(400, "duplicate_photo", "This photo is uploaded already");
        }
        Store.Photo ph = new Store.Photo();
        ph.id = st.newId();
        ph.owner = me.id;
        ph.type = type;
        ph.sha = sha;
        ph.file = st.newId();
        st.files.put(ph.file, picture);
        st.photos.put(ph.id, ph);
        return ph.id;
    }

    /** An OAuth2 token answer; a refresh grant keeps its refresh token. */
    private static Map<String, Object> issue(Store st, int user, String refresh) {
        long now = System.currentTimeMillis();
        if (refresh == null) {
            Store.Grant r = new Store.Grant();
            r.user = user;
            r.expires = now + st.refreshLifetime * 1000;
            r.refresh = refresh = UUID.randomUUID().toString().replace("-", "");
            st.refreshTokens.put(refresh, r);
        }
        Store.Grant g = new Store.Grant();
        g.user = user;
        g.expires = now + st.accessLifetime * 1000;
        g.refresh = refresh;
        String access = UUID.randomUUID().toString().replace("-", "");
        st.accessTokens.put(access, g);
        for (Iterator<Store.Grant> it = st.accessTokens.values().iterator(); it.hasNext(); ) {
            if (it.next().expires < now - 24 * 3600 * 1000L) it.remove();
        }
        return map("access_token", access, "refresh_token", refresh, "expires_in", st.accessLifetime, "token_type", "bearer");
    }

    private static User byLogin(Store st, String login) {
        User u = st.byNick(login);
        return u != null ? u : byEmail(st, login);
    }

    private static User byEmail(Store st, String email) {
        for (User u : st.users.values()) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    /** Stores the call's parameters (without the token) as a device record of the caller ("client" for a client token). */
    static Object logDevice(Store st, Call c) {
        Map<String, String> device = new HashMap<>(c.params);
        device.remove("access_token");
        device.put("user", c.user == null ? "client" : "" + c.user.id);
        st.devices.add(device);
        return null;
    }

    /** Checks and creates a member as site/register does; errors are site/register's. */
    static int newUser(RestServer s, String nick, String password, String email, String gender, String birthday,
                       String country, int cityId) {
        Store st = s.store;
        if (!nick.matches(NICK)) throw new Fail(400, "invalid_nick", "3 to 20 letters, digits or _");
        for (JsonElement word : st.data.getAsJsonArray("reserved_nicks")) {
            if (nick.toLowerCase(Locale.ENGLISH).contains(word.getAsString())) {
                throw new Fail(400, "nick_reserved_word", "The nick contains a reserved word");
            }
        }
        if (st.byNick(nick) != null) {
            List<String> alternatives = new ArrayList<>();
            for (int i = 1; alternatives.size() < 3; i++) {
                String alt = nick.substring(0, Math.min(nick.length(), 17)) + i;
                if (st.byNick(alt) == null) alternatives.add(alt);
            }
            throw new Fail(400, "nick_exists", "The nick is taken").with("alt_nicks", alternatives);
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "invalid_email", "Not an e-mail address");
        if (byEmail(st, email) != null) throw new Fail(400, "email_exists", "The e-mail is used already");
        if (birthdayError(birthday) != null) {
            throw new Fail(400, "invalid_birthday", "Members must be 18 or older");
        }
        if (!gender.equalsIgnoreCase("male") && !gender.equalsIgnoreCase("female")) {
            throw new Fail(400, "invalid_gender", "male or female");
        }
        country = country.toUpperCase(Locale.ENGLISH);
        if (!isCountry(country)) throw new Fail(400, "invalid_country", country);
        if (cityId > 0 && !st.cityInCountry(cityId, country)) throw new Fail(400, "invalid_city", "No such city in " + country);
        if (password.isEmpty()) throw new Fail(400, "invalid_password", "The password is empty");

        User u = new User();
        u.id = st.newId();
        u.nick = nick;
        u.password = password;
        u.email = email;
        u.created = u.lastHourly = System.currentTimeMillis();
        u.p.put("gender", gender.toLowerCase(Locale.ENGLISH));
        u.p.put("birthday", birthday);
        u.p.put("country", country);
        u.p.put("city_id", "" + cityId);
        u.p.put("coins", "0");
        u.filter.put("gender", "");
        u.filter.put("country", country);
        u.filter.put("city_id", "0");
        u.filter.put("age_from", st.data.getAsJsonObject("age_bounds").get("age_min").getAsString());
        u.filter.put("age_to", st.data.getAsJsonObject("age_bounds").get("age_max").getAsString());
        st.users.put(u.id, u);
        s.onAccountChanged(nick, password);
        return u.id;
    }

    private static boolean isCountry(String code) {
        return Arrays.asList(Locale.getISOCountries()).contains(code);
    }

    /** null when fine, "teen" under 18, "invalid" when not yyyy-MM-dd. */
    private static String birthdayError(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears() < 18 ? "teen" : null;
        } catch (RuntimeException e) {
            return "invalid";
        }
    }

    /**
     * profile/edit: on any error nothing is changed and {"errors": {field: reason}} comes back with
     * status 200, as the app reads it.
     */
    private static Object edit(Store st, User me, Map<String, String> in) {
        Map<String, Object> errors = new HashMap<>();
        Map<String, String> changes = new HashMap<>();
        for (Map.Entry<String, String> e : in.entrySet()) {
            String k = e.getKey(), v = e.getValue() == null ? "" : e.getValue().trim();
            if (k.equals("birthday")) {
                String error = birthdayError(v);
                if (error != null) errors.put(k, error);
            } else if (k.equals("gender")) {
                v = v.toLowerCase(Locale.ENGLISH);
                if (!v.equals("male") && !v.equals("female")) errors.put(k, "invalid");
            } else if (k.equals("nick")) {
                if (!v.equalsIgnoreCase(me.nick)) errors.put(k, "not_editable");
                continue;
            } else if (k.equals("country")) {
                v = v.toUpperCase(Locale.ENGLISH);
                if (!isCountry(v)) errors.put("other", "invalid_country");
            } else if (k.equals("real_name")) {
                k = "name";
            } else if (k.equals("city_id") || k.equals("height") || k.equals("school") || k.equals("university")
                    || Arrays.asList(Store.FACTS).contains(k)) {
                if (!v.matches("\\d+")) errors.put(k.equals("city_id") ? k : "other", "invalid_" + k);
            } else if (!k.equals("looking_for") && !k.equals("name") && !Arrays.asList(Store.TEXTS).contains(k)) {
                continue;
            }
            changes.put(k, v);
        }
        String country = changes.containsKey("country") ? changes.get("country") : me.p.get("country");
        int city = changes.containsKey("city_id") && changes.get("city_id").matches("\\d+")
                ? Integer.parseInt(changes.get("city_id")) : me.num("city_id");
        if (changes.containsKey("country") && !changes.containsKey("city_id")) {
            city = 0;
            changes.put("city_id", "0");
        }
        if (city > 0 && !st.cityInCountry(city, country)) errors.put("city_id", "invalid");
        if (!errors.isEmpty()) return map("success", 0, "errors", errors);
        me.p.putAll(changes);
        return map("success", 1);
    }

    private static List<Object> byCity(Store st, String list, int cityId) {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : st.data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("city_id").getAsInt() == cityId) {
                out.add(map("id", e.getAsJsonObject().get("id").getAsInt(), "name", e.getAsJsonObject().get("name").getAsString()));
            }
        }
        return out;
    }

    /** One page of a list by the page (from 1) and limit parameters. */
    static <T> List<T> page(Call c, List<T> list) {
        int limit = c.num("limit", list.size()), from = (c.num("page", 1) - 1) * limit;
        return from >= list.size() || from < 0 ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + limit));
    }

    static Map<String, String> strings(String... keyValues) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
        return m;
    }
}
