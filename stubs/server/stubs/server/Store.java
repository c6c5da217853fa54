// Stand-in for the REST API server's database (see RestServer): members, tokens, photos, messages and the
// other things the API stores, kept in memory, plus the JSON views of them that the app's models read.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Store {

    /** XMPP domain of the members' JIDs (nick@domain); the chat server must use the same. */
    static final String JID_DOMAIN = System.getProperty("welnotec.xmpp.domain", "xmpp.chat.example");
    static final long ONLINE_MS = 5 * 60 * 1000L;
    static final String[] FACTS = {"bodytype", "children", "drinking", "education", "eyecolor", "haircolor",
            "living", "occupation", "relaitionship", "smoking"};
    static final String[] TEXTS = {"about_me", "status", "books", "movies", "music", "sports", "other_interests"};
    static final String[] PHOTO_TYPES = {"standart", "other", "private"};

    final JsonObject data = loadData();
    long accessLifetime = Long.getLong("welnotec.token.lifetime", 3600L);
    long refreshLifetime = Long.getLong("welnotec.refresh.lifetime", 30L * 24 * 3600);
    private int nextId = 1;

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Grant> accessTokens = new HashMap<>();
    final Map<String, Grant> refreshTokens = new HashMap<>();
    final Map<Integer, Photo> photos = new LinkedHashMap<>();
    final Map<Integer, Upload> files = new HashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final Map<String, Long> threads = new HashMap<>();
    /** Pairs "a:b": friends holds both directions, the others are one way (from:to). */
    final Set<String> friends = new HashSet<>(), requests = new HashSet<>(), winks = new HashSet<>(),
            blocks = new HashSet<>();
    /** "viewer:owner" to "waiting" or "active". */
    final Map<String, String> privateAccess = new HashMap<>();
    /** "voter:photo" to the vote, in voting order. */
    final Map<String, Vote> votes = new LinkedHashMap<>();
    /** "visitor:visited" to the last visit time in seconds, most recent last. */
    final Map<String, Integer> visits = new LinkedHashMap<>();
    /** "player:user" to the answer given about that user, in answering order. */
    final Map<String, Answer> answers = new LinkedHashMap<>();
    /** Per player, the members the match game has handed out since that player's last login: each only once. */
    final Map<Integer, Set<Integer>> served = new HashMap<>();
    final List<Map<String, String>> logs = new ArrayList<>(), devices = new ArrayList<>(), reports = new ArrayList<>(),
            purchases = new ArrayList<>(), passwordResets = new ArrayList<>();
    /** Push tokens per user. */
    final Map<Integer, Set<String>> pushTokens = new HashMap<>();

    static final class User {
        int id;
        String nick, password, email, fbToken;
        long created, lastSeen;
        /** Profile values as posted: gender, birthday, country, city_id, name, facts' codes, texts,
         * looking_for (comma separated codes), msisdn, vip (0/1), coins. */
        final Map<String, String> p = new HashMap<>();
        /** The members filter: gender, country, city_id, age_from, age_to. */
        final Map<String, String> filter = new HashMap<>();
        int notifyFriends = 1, notifyOthers = 1;
        String lastDaily;
        int streak;
        long lastHourly;

        int num(String key) {
            String v = p.get(key);
            return v == null || v.isEmpty() ? 0 : (int) Double.parseDouble(v);
        }
    }

    static final class Grant {
        int user;
        long expires;
        String refresh;
    }

    static final class Photo {
        int id, owner, file;
        String type, sha;
    }

    static final class Upload {
        final String mime;
        final byte[] bytes;

        Upload(String mime, byte[] bytes) {
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    static final class Msg {
        long thread;
        int id, sender, recipient, time;
        String text;
        Map<String, String> meta;
        boolean read;
        final Set<Integer> hiddenFor = new HashSet<>();
    }

    static final class Vote {
        int voter, photo, value, time;
    }

    static final class Answer {
        int question, time;
        String decision;
    }

    int newId() {
        return nextId++;
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    static String key(int a, int b) {
        return a + ":" + b;
    }

    private static JsonObject loadData() {
        try (InputStream in = Store.class.getResourceAsStream("data.json")) {
            if (in != null) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            File file = new File(System.getProperty("welnotec.server.data", "stubs/server/stubs/server/data.json"));
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("data.json of the REST stand-in not found", e);
        }
    }

    User byNick(String nick) {
        for (User u : users.values()) {
            if (u.nick.equalsIgnoreCase(nick)) return u;
        }
        return null;
    }

    User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Call.Fail(404, "not_found", "No such user");
        return u;
    }

    // --- derived state

    boolean online(User u) {
        return System.currentTimeMillis() - u.lastSeen < ONLINE_MS;
    }

    static Integer age(User u) {
        String b = u.p.get("birthday");
        return b == null ? null : Period.between(LocalDate.parse(b), LocalDate.now()).getYears();
    }

    /** "1" friends, "2" a request either way, "0" none: the app's FriendStatus. */
    String friendStatus(User me, User u) {
        return friends.contains(key(me.id, u.id)) ? "1"
                : requests.contains(key(me.id, u.id)) || requests.contains(key(u.id, me.id)) ? "2" : "0";
    }

    boolean vip(User u) {
        return u.num("vip") != 0;
    }

    String cityName(int cityId) {
        for (Map.Entry<String, JsonElement> country : data.getAsJsonObject("cities").entrySet()) {
            for (JsonElement city : country.getValue().getAsJsonArray()) {
                if (city.getAsJsonObject().get("id").getAsInt() == cityId) return city.getAsJsonObject().get("name").getAsString();
            }
        }
        return null;
    }

    boolean cityInCountry(int cityId, String country) {
        JsonElement cities = data.getAsJsonObject("cities").get(country == null ? "" : country.toUpperCase(Locale.ENGLISH));
        if (cities != null) {
            for (JsonElement city : cities.getAsJsonArray()) {
                if (city.getAsJsonObject().get("id").getAsInt() == cityId) return true;
            }
        }
        return false;
    }

    /** The label of a selectable code, e.g. "children" 1 gives "No"; height gives centimetres. */
    String label(String field, String code) {
        if (code == null || code.isEmpty() || "0".equals(code)) return null;
        if (field.equals("school") || field.equals("university")) {
            for (JsonElement e : data.getAsJsonArray(field.equals("school") ? "schools" : "universities")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(code)) return e.getAsJsonObject().get("name").getAsString();
            }
            return null;
        }
        Map<String, String> options = selectable(field);
        return options == null ? null : options.get(code);
    }

    Map<String, String> selectable(String field) {
        Map<String, String> options = new LinkedHashMap<>();
        if (field.equals("height")) {
            JsonObject h = data.getAsJsonObject("height");
            for (int cm = h.get("from").getAsInt(); cm <= h.get("to").getAsInt(); cm++) options.put("" + cm, cm + " cm");
            return options;
        }
        JsonObject o = data.getAsJsonObject("selectables").getAsJsonObject(field);
        if (o == null) return null;
        for (Map.Entry<String, JsonElement> e : o.entrySet()) options.put(e.getKey(), e.getValue().getAsString());
        return options;
    }

    List<Photo> photos(User owner, String type) {
        List<Photo> list = new ArrayList<>();
        for (Photo ph : photos.values()) {
            if (ph.owner == owner.id && (type == null || ph.type.equals(type))) list.add(ph);
        }
        return list;
    }

    String accessStatus(User viewer, User owner) {
        String s = privateAccess.get(key(viewer.id, owner.id));
        return s == null ? "none" : s;
    }

    // --- JSON views

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** Keeps only the keys named in fields ("a,b,standart.id|source" keeps a, b and standart). */
    static Map<String, Object> only(Map<String, Object> m, String fields) {
        if (fields == null || fields.isEmpty()) return m;
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : fields.split(",")) {
            String k = f.split("\\.")[0].trim();
            if (m.containsKey(k)) out.put(k, m.get(k));
        }
        return out;
    }

    Map<String, Object> image(User viewer, Photo ph, String base) {
        String url = base + "files/" + ph.file;
        Vote v = votes.get(key(viewer.id, ph.id));
        return map("id", ph.id, "source", url, "medium", url, "thumb", url, "thumb2", url, "thumb_0", url,
                "thumb_1", url, "thumb_2", url, "my_rate", v == null ? 0 : v.value);
    }

    /** The main picture: the first standard photo, else the first other one. */
    String avatar(User u, String base) {
        List<Photo> list = photos(u, "standart");
        if (list.isEmpty()) list = photos(u, "other");
        return list.isEmpty() ? null : base + "files/" + list.get(0).file;
    }

    Map<String, Object> photoStats(User u) {
        return map("standart", photos(u, "standart").size(), "other", photos(u, "other").size(),
                "private", photos(u, "private").size());
    }

    static String jid(User u) {
        return u.nick.toLowerCase(Locale.ENGLISH) + "@" + JID_DOMAIN;
    }

    /** A member as the app's User model reads it, seen by viewer (friend, winked, blocked, my_rate). */
    Map<String, Object> user(User viewer, User u, String base) {
        String avatar = avatar(u, base);
        boolean online = online(u);
        Map<String, Object> m = map("id", u.id, "nick", u.nick, "jid", jid(u),
                "name", u.p.get("name"), "age", age(u), "gender", u.p.get("gender"), "birthday", u.p.get("birthday"),
                "country", u.p.get("country"), "city_id", u.num("city_id"), "city_name", cityName(u.num("city_id")),
                "online", online ? 1 : 0, "xmpp", online ? 1 : 0, "last_visit", (int) (u.lastSeen / 1000),
                "friend", friendStatus(viewer, u), "winked", winks.contains(key(viewer.id, u.id)) ? 1 : 0,
                "blocked", blocks.contains(key(viewer.id, u.id)) ? 1 : 0, "msisdn", u.p.get("msisdn"), "phone", u.p.get("msisdn"),
                "thumb", avatar, "thumb2", avatar, "thumb_0", avatar, "thumb_1", avatar, "thumb_2", avatar,
                "source", avatar, "photo", avatar);
        for (String t : TEXTS) m.put(t, u.p.get(t));
        for (String f : FACTS) m.put(f, label(f, u.p.get(f)));
        m.put("school", label("school", u.p.get("school")));
        m.put("university", label("university", u.p.get("university")));
        m.put("height", u.num("height") > 0 ? u.num("height") : null);
        List<String> looking = new ArrayList<>();
        for (String code : u.p.getOrDefault("looking_for", "").split(",")) {
            String label = label("looking_for", code);
            if (label != null) looking.add(label);
        }
        m.put("looking_for", looking.isEmpty() ? null : String.join(", ", looking));
        boolean privateVisible = viewer.id == u.id || "active".equals(accessStatus(viewer, u));
        for (String type : PHOTO_TYPES) {
            // without access, private photos come as ids only: the app counts them for the request page
            boolean locked = type.equals("private") && !privateVisible;
            List<Object> images = new ArrayList<>();
            for (Photo ph : photos(u, type)) images.add(locked ? map("id", ph.id) : image(viewer, ph, base));
            m.put(type, images);
        }
        m.put("photo_stats", photoStats(u));
        if (viewer.id != u.id) m.put("private_access", map("type", "request", "status", accessStatus(viewer, u)));
        return m;
    }

    /** The short form used inside lists (no photo albums). */
    Map<String, Object> listUser(User viewer, User u, String base) {
        Map<String, Object> m = user(viewer, u, base);
        m.keySet().removeAll(Arrays.asList(PHOTO_TYPES));
        return m;
    }

    /** Users a member may see in lists: not self, not blocked either way. */
    boolean visible(User me, User u) {
        return me.id != u.id && !blocks.contains(key(me.id, u.id)) && !blocks.contains(key(u.id, me.id));
    }

    /** Whether u passes me's members filter. */
    boolean matchesFilter(User me, User u) {
        Map<String, String> f = me.filter;
        Integer age = age(u);
        return visible(me, u)
                && (isEmpty(f.get("gender")) || f.get("gender").equalsIgnoreCase(u.p.get("gender")))
                && (isEmpty(f.get("country")) || f.get("country").equalsIgnoreCase(u.p.get("country")))
                && (isEmpty(f.get("city_id")) || "0".equals(f.get("city_id")) || f.get("city_id").equals(u.p.get("city_id")))
                && (age == null || age >= Integer.parseInt(f.get("age_from")) && age <= Integer.parseInt(f.get("age_to")));
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // --- messages

    long thread(int a, int b) {
        String k = key(Math.min(a, b), Math.max(a, b));
        Long t = threads.get(k);
        if (t == null) threads.put(k, t = (long) newId());
        return t;
    }

    /** Stores a message; meta (type, url, mime) is null for plain text. */
    Msg addMessage(int sender, int recipient, String text, Map<String, String> meta) {
        Msg m = new Msg();
        m.id = newId();
        m.thread = thread(sender, recipient);
        m.sender = sender;
        m.recipient = recipient;
        m.text = text;
        m.meta = meta;
        m.time = now();
        messages.add(m);
        return m;
    }

    static Map<String, String> meta(String type, String url, String mime) {
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put("type", type);
        if (url != null) meta.put("url", url);
        if (mime != null) meta.put("mime", mime);
        return meta;
    }
}
