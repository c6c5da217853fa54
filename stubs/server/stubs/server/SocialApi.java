// Stand-in for the REST API server (see RestServer): members lists and search (members/*), friends
// (groups/*), messages (messages/*), the match game (entertainment/*), gifts and files (goods/*),
// cities (location/*) and app calls: logs, rewards, notification settings, ads (app/*).
package stubs.server;

import stubs.server.Call.Fail;
import stubs.server.RestServer.Auth;
import stubs.server.Store.User;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static stubs.server.AccountApi.page;
import static stubs.server.Store.key;
import static stubs.server.Store.map;

final class SocialApi {

    private SocialApi() {
    }

    static void routes(final RestServer s) {
        final Store st = s.store;

        // --- members

        s.route("GET", "members/filter", Auth.ACCOUNT, c -> members(c, st, false, Comparator.comparingLong(u -> -u.lastSeen)));
        s.route("GET", "members/filter/online", Auth.ACCOUNT, c -> members(c, st, true, Comparator.comparingLong(u -> -u.lastSeen)));
        s.route("GET", "members/filter/recent", Auth.ACCOUNT, c -> members(c, st, false, Comparator.comparingLong(u -> -u.created)));

        s.route("GET", "members/online", Auth.ACCOUNT, c -> {
            List<Object> list = new ArrayList<>();
            for (String id : c.need("ids").split(",")) {
                User u = id.trim().isEmpty() ? null : st.users.get(Integer.valueOf(id.trim()));
                if (u != null) list.add(Store.only(st.listUser(c.me(), u, c.base), c.get("fields")));
            }
            return list;
        });

        s.route("GET", "members/search", Auth.ACCOUNT, c -> {
            String nick = c.get("nick"), part = c.get("nick_part"), msisdn = c.get("msisdn");
            List<Object> list = new ArrayList<>();
            for (User u : st.users.values()) {
                if (st.visible(c.me(), u) && (nick == null || u.nick.equalsIgnoreCase(nick))
                        && (part == null || u.nick.toLowerCase(Locale.ENGLISH).contains(part.toLowerCase(Locale.ENGLISH)))
                        && (msisdn == null || msisdn.equals(u.p.get("msisdn"))) && (c.get("id") == null || c.num("id", 0) == u.id)) {
                    list.add(Store.only(st.listUser(c.me(), u, c.base), c.get("fields")));
                }
            }
            return page(c, list);
        });

        s.route("GET", "members/friends", Auth.ACCOUNT, c -> {
            List<Object> list = new ArrayList<>();
            for (User u : st.users.values()) {
                if (st.friends.contains(key(c.me().id, u.id))) list.add(Store.only(st.listUser(c.me(), u, c.base), c.get("fields")));
            }
            return page(c, list);
        });

        s.route("POST", "members/numbers", Auth.ACCOUNT, c -> {
            Set<String> numbers = new HashSet<>();
            for (String n : c.need("numbers").split(",")) numbers.add(n.replaceAll("\\D", ""));
            List<Object> list = new ArrayList<>();
            for (User u : st.users.values()) {
                String msisdn = u.p.get("msisdn") == null ? "" : u.p.get("msisdn").replaceAll("\\D", "");
                if (st.visible(c.me(), u) && numbers.contains(msisdn)) {
                    Map<String, Object> m = st.listUser(c.me(), u, c.base);
                    m.put("msisdn", msisdn);
                    list.add(m);
                }
            }
            return list;
        });

        // --- friends

        s.route("POST", "groups/friends/request", Auth.ACCOUNT, c -> {
            User me = c.me(), u = st.user(c.num("id", 0));
            if (u == me) throw new Fail(400, "invalid_request", "Cannot befriend yourself");
            if (st.requests.contains(key(u.id, me.id))) {
                befriend(st, me, u);
            } else if (!st.friends.contains(key(me.id, u.id)) && st.requests.add(key(me.id, u.id))) {
                s.message(me.id, u.id, "Friend request", Store.meta("friend_invite", null, null));
            }
            return null;
        });
        s.route("POST", "groups/friends/confirm", Auth.ACCOUNT, c -> {
            User me = c.me(), u = st.user(c.num("id", 0));
            if (!st.requests.contains(key(u.id, me.id))) throw new Fail(404, "not_found", "No request from this member");
            befriend(st, me, u);
            return null;
        });
        s.route("POST", "groups/friends/reject", Auth.ACCOUNT, c -> {
            if (!st.requests.remove(key(c.num("id", 0), c.me().id))) throw new Fail(404, "not_found", "No request from this member");
            return null;
        });
        s.route("POST", "groups/friends/unfriend", Auth.ACCOUNT, c -> {
            int me = c.me().id, id = c.num("id", 0);
            st.friends.remove(key(me, id));
            st.friends.remove(key(id, me));
            st.requests.remove(key(me, id));
            st.requests.remove(key(id, me));
            return null;
        });

        // --- messages

        for (final String category : new String[]{"friends", "others", "all"}) {
            s.route("GET", "messages/" + category, Auth.ACCOUNT, c -> threads(c, st, category));
        }

        s.route("GET", "messages/conversation", Auth.ACCOUNT, c -> {
            User me = c.me();
            long thread = st.thread(me.id, st.user(c.num("profile_id", 0)).id);
            int before = c.num("before_time", Integer.MAX_VALUE), since = c.num("since_time", Integer.MIN_VALUE);
            List<Object> list = new ArrayList<>();
            for (int i = st.messages.size() - 1; i >= 0; i--) {
                Store.Msg m = st.messages.get(i);
                if (m.thread == thread && !m.hiddenFor.contains(me.id) && m.time < before && m.time > since) {
                    // the app counts a thread as read once opened (it only marks live messages read itself)
                    if (m.recipient == me.id) m.read = true;
                    list.add(Store.only(map("thread_id", m.thread, "sender_id", m.sender, "recipient_id", m.recipient,
                            "text", m.text, "time", m.time, "meta", m.meta), c.get("fields")));
                }
            }
            return page(c, list);
        });

        s.route("POST", "messages", Auth.ACCOUNT, c -> {
            User me = c.me(), to = st.user(c.num("recipient_id", 0));
            if (to == me) throw new Fail(400, "invalid_request", "Cannot write to yourself");
            if (st.blocks.contains(key(to.id, me.id))) throw new Fail(403, "blocked", "This member blocked you");
            Store.Msg m = s.message(me.id, to.id, c.need("body"), null);
            return map("success", 1, "id", m.id, "thread_id", m.thread, "time", m.time);
        });

        s.route("POST", "messages/markasread", Auth.ACCOUNT, c -> {
            int from = c.num("profile_id", 0);
            for (Store.Msg m : st.messages) {
                if (m.recipient == c.me().id && m.sender == from) m.read = true;
            }
            return null;
        });
        s.route("POST", "messages/markallasread", Auth.ACCOUNT, c -> {
            for (Store.Msg m : st.messages) {
                if (m.recipient == c.me().id) m.read = true;
            }
            return null;
        });
        s.route("POST", "messages/deletethread", Auth.ACCOUNT, c -> {
            long thread = Long.parseLong(c.need("thread_id"));
            for (Store.Msg m : st.messages) {
                if (m.thread == thread && (m.sender == c.me().id || m.recipient == c.me().id)) m.hiddenFor.add(c.me().id);
            }
            return null;
        });

        // --- match game

        s.route("GET", "entertainment/matchgame", Auth.ACCOUNT, c -> {
            User me = c.me();
            List<Object> list = new ArrayList<>();
            Set<Integer> served = st.served.computeIfAbsent(me.id, k -> new HashSet<>());
            for (User u : st.users.values()) {
                if (list.size() < c.num("limit", 30) && st.matchesFilter(me, u) && !st.answers.containsKey(key(me.id, u.id))
                        && served.add(u.id)) {
                    list.add(map("user", st.listUser(me, u, c.base), "question", question(st, (me.id + u.id))));
                }
            }
            return list;
        });

        s.route("POST", "entertainment/matchgame/play", Auth.ACCOUNT, c -> {
            User me = c.me(), u = st.user(c.num("user_id", 0));
            String decision = c.need("decision").toLowerCase(Locale.ENGLISH);
            if (!decision.matches("yes|no|maybe")) throw new Fail(400, "invalid_request", "decision");
            Store.Answer a = new Store.Answer();
            a.question = c.num("question_id", 0);
            a.decision = decision;
            a.time = Store.now();
            st.answers.remove(key(me.id, u.id));
            st.answers.put(key(me.id, u.id), a);
            Store.Answer back = st.answers.get(key(u.id, me.id));
            return map("status", decision.equals("yes") && back != null && back.decision.equals("yes") ? "sets" : "saved");
        });

        s.route("GET", "entertainment/matchgame/likes", Auth.ACCOUNT, c -> likes(c, st, false));
        s.route("GET", "entertainment/matchgame/mutuals", Auth.ACCOUNT, c -> likes(c, st, true));

        // --- goods

        s.route("GET", "goods/gifts", Auth.ACCOUNT, c -> {
            List<Object> list = new ArrayList<>();
            for (JsonElement e : st.data.getAsJsonArray("gifts")) list.add(gift(e.getAsJsonObject(), c.base));
            return list;
        });

        s.route("POST", "goods/gifts/buy", Auth.ACCOUNT, c -> {
            User me = c.me(), to = st.user(c.num("recipient_id", 0));
            Map<String, Object> gift = null;
            for (JsonElement e : st.data.getAsJsonArray("gifts")) {
                if (e.getAsJsonObject().get("id").getAsInt() == c.num("gift_id", 0)) gift = gift(e.getAsJsonObject(), c.base);
            }
            if (gift == null) throw new Fail(404, "not_found", "No such gift");
            int price = (Integer) gift.get("price");
            if (me.num("coins") < price) throw new Fail(400, "no_coins", "Not enough coins");
            me.p.put("coins", "" + (me.num("coins") - price));
            st.purchases.add(AccountApi.strings("user", "" + me.id, "recipient", "" + to.id, "gift", "" + gift.get("id"),
                    "price", "" + price, "time", "" + Store.now()));
            s.message(me.id, to.id, "Gift", Store.meta("gift", (String) gift.get("large"), (String) gift.get("mime_type")));
            return map("success", 1, "coins", me.num("coins"));
        });

        s.route("POST", "goods/file", Auth.ACCOUNT, c -> {
            User me = c.me(), to = st.user(c.num("recipient_id", 0));
            Store.Upload file = c.files.get("file");
            if (file == null || file.bytes.length == 0) throw new Fail(400, "invalid_request", "No file");
            int id = st.newId();
            st.files.put(id, file);
            s.message(me.id, to.id, "File", Store.meta("private_file", c.base + "files/" + id, file.mime));
            return map("success", 1);
        });

        // --- location

        s.route("GET", "location/cities", Auth.CLIENT, c -> {
            JsonElement cities = st.data.getAsJsonObject("cities").get(c.need("country").toUpperCase(Locale.ENGLISH));
            return cities == null ? new ArrayList<>() : cities;
        });

        s.route("GET", "location/ip", Auth.CLIENT, c -> {
            String ip = c.exchange.getRemoteAddress().getAddress().getHostAddress();
            for (Map.Entry<String, JsonElement> e : st.data.getAsJsonObject("ip_countries").entrySet()) {
                if (ip.startsWith(e.getKey())) return map("country", e.getValue().getAsString());
            }
            return map("country", st.data.get("default_country").getAsString());
        });

        // --- app

        s.route("POST", "app/log", Auth.CLIENT, c -> {
            st.logs.add(AccountApi.strings("user", c.user == null ? "client" : "" + c.user.id, "event", c.need("event"),
                    "time", "" + Store.now()));
            return null;
        });
        s.route("POST", "app/log/device", Auth.CLIENT, c -> AccountApi.logDevice(st, c));

        s.route("GET", "app/rewards", Auth.ACCOUNT, c -> {
            User me = c.me();
            JsonObject config = st.data.getAsJsonObject("reward");
            int daily = 0, coins = me.num("coins");
            String today = LocalDate.now().toString();
            if (!today.equals(me.lastDaily)) {
                me.streak = LocalDate.now().minusDays(1).toString().equals(me.lastDaily) ? me.streak + 1 : 1;
                me.lastDaily = today;
                daily = me.streak;
                coins += config.get("daily").getAsInt() * Math.min(daily, 5);
            }
            boolean hourly = System.currentTimeMillis() - me.lastHourly >= 3600 * 1000L;
            if (hourly) {
                me.lastHourly = System.currentTimeMillis();
                coins += config.get("hourly").getAsInt();
            }
            me.p.put("coins", "" + coins);
            return map("reward_daily", daily, "reward_hourly", hourly, "config", config);
        });

        s.route("GET", "app/notifications", Auth.ACCOUNT, c -> map("friends", c.me().notifyFriends, "others", c.me().notifyOthers));
        s.route("POST", "app/notifications", Auth.ACCOUNT, c -> {
            if (c.need("type").equals("friends")) c.me().notifyFriends = c.num("value", 1);
            else if (c.get("type").equals("others")) c.me().notifyOthers = c.num("value", 1);
            else throw new Fail(400, "invalid_request", "type is friends or others");
            return null;
        });

        s.route("GET", "app/ads", Auth.CLIENT, c -> {
            for (JsonElement e : st.data.getAsJsonArray("ads")) {
                String zone = e.getAsJsonObject().get("zone").getAsString();
                if (zone.isEmpty() || zone.equals(c.get("zone"))) return e;
            }
            throw new Fail(404, "no_ads", "No ad for this zone");
        });
    }

    private static List<Object> members(Call c, Store st, boolean onlineOnly, Comparator<User> order) {
        List<User> found = new ArrayList<>();
        for (User u : st.users.values()) {
            if (st.matchesFilter(c.me(), u) && (!onlineOnly || st.online(u))) found.add(u);
        }
        found.sort(order);
        List<Object> list = new ArrayList<>();
        for (User u : page(c, found)) list.add(st.listUser(c.me(), u, c.base));
        return list;
    }

    private static void befriend(Store st, User me, User u) {
        st.requests.remove(key(u.id, me.id));
        st.requests.remove(key(me.id, u.id));
        st.friends.add(key(me.id, u.id));
        st.friends.add(key(u.id, me.id));
    }

    /** The thread list: one row per other member, newest first, with the last text and unread count. */
    private static List<Object> threads(Call c, Store st, String category) {
        User me = c.me();
        Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();
        for (int i = st.messages.size() - 1; i >= 0; i--) {
            Store.Msg m = st.messages.get(i);
            if (m.sender != me.id && m.recipient != me.id || m.hiddenFor.contains(me.id)) continue;
            User u = st.users.get(m.sender == me.id ? m.recipient : m.sender);
            if (u == null) continue;
            boolean friend = st.friends.contains(key(me.id, u.id));
            if (category.equals("friends") && !friend || category.equals("others") && friend) continue;
            Map<String, Object> row = rows.get(u.id);
            if (row == null) {
                String avatar = st.avatar(u, c.base);
                rows.put(u.id, row = map("id", m.thread, "user_id", u.id, "user_nick", u.nick, "user_age", Store.age(u),
                        "user_thumb", avatar, "user_thumb2", avatar, "user_online", st.online(u) ? 1 : 0,
                        "user_friend", st.friendStatus(me, u), "user_jid", Store.jid(u),
                        "user_blocked", st.blocks.contains(key(me.id, u.id)) ? 1 : 0, "user_gender", u.p.get("gender"),
                        "preview", m.text, "unread", 0));
            }
            if (m.recipient == me.id && !m.read) row.put("unread", (Integer) row.get("unread") + 1);
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> row : rows.values()) list.add(Store.only(row, c.get("fields")));
        return page(c, list);
    }

    private static Map<String, Object> question(Store st, int seed) {
        JsonObject q = st.data.getAsJsonArray("questions").get(seed % st.data.getAsJsonArray("questions").size()).getAsJsonObject();
        return map("id", q.get("id").getAsInt(), "question", q.get("question").getAsString());
    }

    /** Who said yes about me (mutuals: and I about them), newest first. */
    private static List<Object> likes(Call c, Store st, boolean mutual) {
        User me = c.me();
        List<Object> list = new ArrayList<>();
        List<Map.Entry<String, Store.Answer>> answers = new ArrayList<>(st.answers.entrySet());
        for (int i = answers.size() - 1; i >= 0; i--) {
            String[] pair = answers.get(i).getKey().split(":");
            Store.Answer a = answers.get(i).getValue();
            User u = st.users.get(Integer.valueOf(pair[0]));
            Store.Answer mine = u == null ? null : st.answers.get(key(me.id, u.id));
            if (Integer.parseInt(pair[1]) == me.id && u != null && st.visible(me, u) && a.decision.equals("yes")
                    && mutual == (mine != null && mine.decision.equals("yes"))) {
                Map<String, Object> q = map("id", a.question, "question", null);
                for (JsonElement e : st.data.getAsJsonArray("questions")) {
                    if (e.getAsJsonObject().get("id").getAsInt() == a.question) q.put("question", e.getAsJsonObject().get("question").getAsString());
                }
                list.add(map("user", st.listUser(me, u, c.base), "question", q, "answer", a.decision));
            }
        }
        return page(c, list);
    }

    private static Map<String, Object> gift(JsonObject g, String base) {
        String image = base + "gifts/" + g.get("id").getAsInt() + ".png";
        List<Integer> categories = new ArrayList<>();
        for (JsonElement e : g.getAsJsonArray("categories")) categories.add(e.getAsInt());
        return map("id", g.get("id").getAsInt(), "price", g.get("price").getAsInt(), "name", g.get("name").getAsString(),
                "thumb", image, "small", image, "medium", image, "large", image, "mime_type", "image/png", "categories", categories);
    }
}
