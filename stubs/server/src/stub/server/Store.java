// Stand-in backend, the data store: everything the stand-in servers know, in memory, filled once
// from seed.json (users, rooms, gifts, shop items, posts, follows, notices, claw machines, ...).
// Every API handler and the room server read and change it under its lock.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public final class Store {

    /** The seed as read; catalogue parts (gifts, shop items, regions, ...) are served from it. */
    public final JsonObject seed;
    public final File dataDir;
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    public final Map<String, String> smsCodes = new LinkedHashMap<>();
    public final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    /** Mutable lists of records, by name (posts, comments, gift_records, charges, ...). */
    public final Map<String, List<JsonObject>> lists = new LinkedHashMap<>();
    /** Mutable sets of "a>b" pairs, by name (follows, blacklist, likes, kicks, admins, ...). */
    public final Map<String, Set<String>> pairs = new LinkedHashMap<>();
    private long nextId = 100000;
    private final Random random = new Random();

    public Store(File seedFile, File dataDir) throws Exception {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        resolveTimes(seed);
        for (JsonElement e : arr("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(s(u, "userid"), u);
        }
        for (JsonElement e : arr("rooms")) {
            JsonObject r = e.getAsJsonObject();
            rooms.put(s(r, "roomnumber"), r);
        }
        for (String name : new String[]{"posts", "comments", "notices", "sys_notices", "dolls", "gift_records",
                "charges", "purchases", "reports", "feedback", "withdraws", "exchanges", "live_times", "game_bets",
                "my_horses", "my_haomas", "wan", "addresses", "signins"}) {
            List<JsonObject> l = new ArrayList<>();
            for (JsonElement e : arr(name)) {
                l.add(e.getAsJsonObject());
            }
            lists.put(name, l);
        }
        for (String name : new String[]{"follows", "blacklist", "likes", "kicks", "admins", "mutes", "tasks_done"}) {
            Set<String> set = new LinkedHashSet<>();
            for (JsonElement e : arr(name)) {
                JsonArray p = e.getAsJsonArray();
                set.add(p.get(0).getAsString() + ">" + p.get(1).getAsString());
            }
            pairs.put(name, set);
        }
    }

    /** Seed values "now", "now-N" or "now+N" (seconds) become epoch seconds, so seeded times stay recent. */
    private static void resolveTimes(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                resolveTimes(x);
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                JsonElement v = x.getValue();
                if (v.isJsonPrimitive() && v.getAsString().matches("now([-+]\\d+)?")) {
                    String t = v.getAsString();
                    long at = now() + (t.length() > 3 ? Long.parseLong(t.substring(3)) : 0);
                    x.setValue(new com.google.gson.JsonPrimitive(String.valueOf(at)));
                } else {
                    resolveTimes(v);
                }
            }
        }
    }

    // ---- small JSON helpers -------------------------------------------------------------------

    public JsonArray arr(String name) {
        JsonElement e = seed.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static long n(JsonObject o, String k) {
        try {
            return (long) Double.parseDouble(s(o, k));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public synchronized String newId() {
        return String.valueOf(++nextId);
    }

    public List<JsonObject> list(String name) {
        return lists.get(name);
    }

    public Set<String> pair(String name) {
        return pairs.get(name);
    }

    /** The records of a list that pass the filter, newest first (records are appended). */
    public List<JsonObject> find(String name, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        List<JsonObject> l = list(name);
        for (int i = l.size() - 1; i >= 0; i--) {
            if (filter.test(l.get(i))) {
                out.add(l.get(i));
            }
        }
        return out;
    }

    public JsonObject findOne(String name, String key, String value) {
        for (JsonObject o : list(name)) {
            if (value.equals(s(o, key))) {
                return o;
            }
        }
        return null;
    }

    /** One page as the app asks: page is 0-based; a num of 0 or less means the whole list. */
    public static <T> List<T> page(List<T> all, int page, int num) {
        if (num <= 0) {
            return all;
        }
        int from = Math.max(0, page) * num;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + num)));
    }

    public static JsonArray toArray(List<? extends JsonElement> l) {
        JsonArray a = new JsonArray();
        for (JsonElement e : l) {
            a.add(e);
        }
        return a;
    }

    public static JsonObject copy(JsonObject o) {
        return o.deepCopy();
    }

    // ---- users, tokens and codes --------------------------------------------------------------

    public JsonObject user(String userid) {
        return users.get(userid);
    }

    public JsonObject userByMobile(String mobile) {
        for (JsonObject u : users.values()) {
            if (mobile.equals(s(u, "mobile"))) {
                return u;
            }
        }
        return null;
    }

    public JsonObject userByNumber(String number) {
        for (JsonObject u : users.values()) {
            if (number.equals(s(u, "usernumber")) || number.equals(s(u, "userid"))
                    || (!s(u, "haoma").isEmpty() && number.equals(s(u, "haoma")))) {
                return u;
            }
        }
        return null;
    }

    /** The user a request's token belongs to, or null. */
    public synchronized JsonObject userOf(List<String> candidates) {
        for (String t : candidates) {
            String id = tokens.get(t);
            if (id != null) {
                users.get(id).addProperty("last_active", String.valueOf(now()));
                return users.get(id);
            }
        }
        return null;
    }

    /** Issues a fresh token for the user and makes the chat account (userid, token) for it. */
    public String issueToken(JsonObject u) {
        String token;
        synchronized (this) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, s(u, "userid"));
            u.addProperty("last_active", String.valueOf(now()));
        }
        Chat.register(s(u, "userid"), token);
        return token;
    }

    /** Makes and keeps a 6-digit SMS code for the number and prints it, as an SMS would bring it. */
    public synchronized String sendCode(String mobile, String purpose) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(mobile, code);
        System.out.println("SMS to " + mobile + " (" + purpose + "): code " + code);
        return code;
    }

    /** True when one of the given values is the code last sent to the number; the code is used up. */
    public synchronized boolean checkCode(String mobile, List<String> values) {
        String code = smsCodes.get(mobile);
        if (code != null && values.contains(code)) {
            smsCodes.remove(mobile);
            return true;
        }
        return false;
    }

    public synchronized JsonObject newUser(String mobile, String password, String nickname) {
        String id = newId();
        JsonObject u = new JsonObject();
        u.addProperty("userid", id);
        u.addProperty("usernumber", String.valueOf(10000 + users.size() + 1));
        u.addProperty("mobile", mobile);
        u.addProperty("password", password);
        u.addProperty("nickname", nickname);
        u.addProperty("gender", "1");
        u.addProperty("balance", s(seed.getAsJsonObject("config"), "new_user_reward").isEmpty() ? "0"
                : s(seed.getAsJsonObject("config"), "new_user_reward"));
        u.addProperty("ticket", "0");
        u.addProperty("exp", "0");
        u.addProperty("rank_id", "1");
        u.addProperty("person_verify", "0");
        u.addProperty("beibei_verify", "0");
        u.addProperty("reg_time", String.valueOf(now()));
        u.addProperty("update_avatar_time", String.valueOf(now()));
        u.addProperty("tuijianrentip", "1"); // a new account is asked who referred it (until tuijianren is set)
        users.put(id, u);
        return u;
    }

    // ---- money --------------------------------------------------------------------------------

    /** Takes the amount from the user's balance when it covers it; adds exp and level for spending. */
    public synchronized boolean spend(JsonObject u, long amount) {
        long bal = n(u, "balance");
        if (amount < 0 || bal < amount) {
            return false;
        }
        u.addProperty("balance", String.valueOf(bal - amount));
        u.addProperty("totalcost", String.valueOf(n(u, "totalcost") + amount));
        u.addProperty("exp", String.valueOf(n(u, "exp") + amount));
        u.addProperty("rank_id", levelOf(n(u, "exp")));
        return true;
    }

    public synchronized void credit(JsonObject u, String field, long amount) {
        u.addProperty(field, String.valueOf(n(u, field) + amount));
        if ("ticket".equals(field)) {
            u.addProperty("total_ticket", String.valueOf(n(u, "total_ticket") + amount));
        }
        if ("exp".equals(field)) {
            u.addProperty("rank_id", levelOf(n(u, "exp")));
        }
    }

    private String levelOf(long exp) {
        String id = "1";
        for (JsonElement e : arr("levels")) {
            JsonObject l = e.getAsJsonObject();
            if ("1".equals(s(l, "type")) && exp >= n(l, "min")) {
                id = s(l, "level");
            }
        }
        return id;
    }

    /** A record of something bought with balance, so records and ranks can be drawn from it. */
    public synchronized void recordPurchase(JsonObject buyer, String kind, String itemId, String name, long price, String forUser) {
        JsonObject p = new JsonObject();
        p.addProperty("id", newId());
        p.addProperty("userid", s(buyer, "userid"));
        p.addProperty("for_userid", forUser);
        p.addProperty("kind", kind);
        p.addProperty("item_id", itemId);
        p.addProperty("name", name);
        p.addProperty("price", String.valueOf(price));
        p.addProperty("created_at", String.valueOf(now()));
        list("purchases").add(p);
    }

    // ---- the public view of a user ------------------------------------------------------------

    /** The user as the app's User class reads it, seen by viewer (may be null). */
    public synchronized JsonObject view(JsonObject u, JsonObject viewer) {
        JsonObject v = copy(u);
        v.remove("password");
        if (viewer != u) {
            v.remove("mobile");
        }
        v.remove("city_code");
        if (s(v, "haoma").isEmpty()) {
            v.addProperty("haoma", s(u, "usernumber")); // the user's number, until a pretty number is active
        }
        String id = s(u, "userid");
        int fans = 0;
        int follows = 0;
        for (String p : pair("follows")) {
            if (p.endsWith(">" + id)) {
                fans++;
            }
            if (p.startsWith(id + ">")) {
                follows++;
            }
        }
        v.addProperty("fans_num", String.valueOf(fans));
        v.addProperty("follow_num", String.valueOf(follows));
        v.addProperty("unique_id", s(u, "usernumber")); // the app's name for the user's own number
        v.addProperty("point", s(u, "ticket"));
        v.addProperty("totalpoint", s(u, "total_ticket"));
        v.addProperty("bindmobile", viewer == u ? s(u, "mobile") : "");
        if (viewer == u && !s(u, "mobile").isEmpty()) {
            // the phone binding, as the app's Oauths list (type 1) carries it to the settings
            JsonObject phone = new JsonObject();
            phone.addProperty("type", "1");
            phone.addProperty("external_uid", s(u, "mobile"));
            phone.addProperty("external_name", s(u, "mobile"));
            JsonArray oauths = new JsonArray();
            oauths.add(phone);
            v.add("oauths", oauths);
        }
        if (viewer != null) {
            String me = s(viewer, "userid");
            v.addProperty("is_follow", pair("follows").contains(me + ">" + id) ? "1" : "0");
            v.addProperty("isblock", pair("blacklist").contains(me + ">" + id) ? "1" : "0");
        }
        if (!v.has("yinxiang")) {
            v.add("yinxiang", new JsonArray());
        }
        if (!v.has("switchs")) {
            JsonObject sw = new JsonObject();
            sw.addProperty("push_on", "1");
            sw.addProperty("push_live_on", "1");
            sw.addProperty("im_public_letter_on", "1");
            v.add("switchs", sw);
        }
        v.addProperty("ww_count", String.valueOf(find("dolls", d -> id.equals(s(d, "userid")) && "hold".equals(s(d, "status"))).size()));
        return v;
    }

    /** The anchor's room, made on first use (room number = the anchor's user number). */
    public synchronized JsonObject roomOf(JsonObject anchor) {
        String number = s(anchor, "usernumber");
        JsonObject r = rooms.get(number);
        if (r == null) {
            r = new JsonObject();
            r.addProperty("roomnumber", number);
            r.addProperty("userid", s(anchor, "userid"));
            r.addProperty("living", "0");
            r.addProperty("showtitle", s(anchor, "nickname") + "的直播间");
            r.addProperty("showid", "0");
            r.addProperty("room_type", "video");
            r.addProperty("pay_mode", "0");
            r.addProperty("room_price", "0");
            r.addProperty("pwd", "");
            rooms.put(number, r);
        }
        return r;
    }

    public JsonObject roomByUser(String userid) {
        for (JsonObject r : rooms.values()) {
            if (userid.equals(s(r, "userid"))) {
                return r;
            }
        }
        return null;
    }

    /** A notice to a user (type 0 like, 1 comment, 2 follow), shown in the interaction list. */
    public synchronized void notice(String toUserid, int type, JsonObject from, JsonObject post, String comment) {
        JsonObject n = new JsonObject();
        n.addProperty("id", newId());
        n.addProperty("to_userid", toUserid);
        n.addProperty("type", type);
        n.addProperty("from_userid", s(from, "userid"));
        if (post != null) {
            n.addProperty("post_id", s(post, "id"));
        }
        if (comment != null) {
            n.addProperty("comment_content", comment);
        }
        n.addProperty("created_at", now());
        n.addProperty("read", "0");
        list("notices").add(n);
    }

    public int randomInt(int bound) {
        synchronized (random) {
            return random.nextInt(bound);
        }
    }
}
