// Stand-in backend, start-up and the claw-machine home: app config, update check, splash
// picture, banners, claw machines, won dolls and shipping, the shipping address, daily sign-in,
// tasks, regions, agents, help, about entries and feedback.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static stub.server.Store.n;
import static stub.server.Store.s;

public final class HomeApi extends Api {

    private static final String[] ADDRESS = {"shouhuo_name", "shouhuo_mobile", "province", "city", "area", "shouhuo_address"};

    public HomeApi(Store st) {
        super(st);
    }

    @Override
    public void routes(Http http) {
        http.on("/w1/config", this::config);
        http.on("/zww/action\\.php", this::appUpdate);
        http.on("/w1/ios_welcome", r -> {
            JsonArray a = new JsonArray();
            a.add(r.base() + "static_data/welcome/" + r.num("width", 720) + "x" + r.num("height", 1280) + ".png");
            return Http.ok("data", a);
        });
        http.on("/w1/adbanner", this::banners);
        http.on("/w1/wwj_list", this::machines);
        http.on("/w1/mydolls", this::dolls);
        http.on("/w1/mydolls_fahuo", this::ship);
        http.on("/w1/fahuo_address", this::address);
        http.on("/w1/fahuo_address_save", this::saveAddress);
        http.on("/w1/sign", this::sign);
        http.on("/w1/see-signin", r -> signList(me(r)));
        http.on("/w1/signin", r -> {
            JsonObject me = me(r);
            if (!signedToday(me)) {
                signToday(me);
            }
            return signList(me);
        });
        http.on("/w1/task/list", this::tasks);
        http.on("/w1/task/ling", this::claimTask);
        http.on("/w1/region/(cities|province)", r -> regions(r.g(1).equals("cities") ? null : "0"));
        http.on("/w1/region/city/([^/]+)", r -> regions(r.g(1)));
        http.on("/ajax/get_all_agent\\.php", this::agents);
        http.on("/w1/help/list", r -> {
            JsonObject o = Http.ok("data", withUrls(r, st.arr("help_questions"), "url"));
            o.add("cate", st.arr("help_cates"));
            return o;
        });
        http.on("/w1/about_page_list", r -> Http.ok("data", withUrls(r, st.arr("about_pages"), "http_address")));
        http.on("/ajax/feedback\\.php", this::feedback);
    }

    private JsonArray withUrls(Http.Req r, JsonArray items, String key) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            JsonObject o = Store.copy(e.getAsJsonObject());
            o.addProperty(key, img(r, s(o, key)));
            a.add(o);
        }
        return a;
    }

    /** The app config; uploads go to this stand-in ("api" type) and links point back at it. */
    private Object config(Http.Req r) {
        JsonObject c = Store.copy(st.seed.getAsJsonObject("config"));
        c.addProperty("upload_file_type", "api");
        c.addProperty("upload_file_api_address", r.base() + "w1/upload?type=file");
        c.addProperty("room_share_address", r.base());
        c.addProperty("music_url", r.base() + "static_data/music/bgmusic.mp3");
        JsonObject o = Http.ok("config", c);
        o.add("data", st.arr("levels"));
        return o;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "200" with the package when the seed's latest version is newer than the caller's. */
    Object appUpdate(Http.Req r) {
        JsonObject latest = st.seed.getAsJsonObject("app_update");
        if (compareVersions(s(latest, "version"), r.p("version")) <= 0) {
            return Http.fail("201", "已是最新版本");
        }
        JsonObject o = Http.ok();
        o.addProperty("version", s(latest, "version"));
        o.addProperty("version_must", s(latest, "version_must"));
        o.addProperty("url", r.base() + "static_data/apk/" + s(latest, "version") + ".apk");
        return o;
    }

    private Object banners(Http.Req r) {
        String type = r.p("type");
        JsonArray a = new JsonArray();
        for (JsonElement e : st.arr("banners")) {
            JsonObject b = Store.copy(e.getAsJsonObject());
            if (type.isEmpty() ? s(b, "type").isEmpty() : type.equals(s(b, "type"))) {
                b.addProperty("banner", img(r, s(b, "banner")));
                b.addProperty("url", img(r, s(b, "url")));
                a.add(b);
            }
        }
        return Http.ok("data", a);
    }

    private Object machines(Http.Req r) {
        String parent = r.p("parentid").isEmpty() ? "0" : r.p("parentid");
        JsonArray a = new JsonArray();
        for (JsonElement e : st.arr("machines")) {
            JsonObject m = Store.copy(e.getAsJsonObject());
            if (parent.equals(s(m, "parentid"))) {
                m.addProperty("img", img(r, s(m, "img")));
                m.addProperty("url", r.base() + "zww/game.php?id=" + s(m, "id"));
                a.add(m);
            }
        }
        return Http.ok("data", a);
    }

    private Object dolls(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject o = Http.ok();
        for (String status : new String[]{"hold", "delivered"}) {
            JsonArray a = new JsonArray();
            for (JsonObject d : st.find("dolls", d -> same(d, "userid", s(me, "userid")) && same(d, "status", status))) {
                JsonObject v = Store.copy(d);
                v.addProperty("img", img(r, s(d, "img")));
                a.add(v);
            }
            o.add("hold".equals(status) ? "data_hold" : "data_delivered", a);
        }
        return o;
    }

    /** Free shipping of all held dolls to the saved address (the app checks the count first). */
    private Object ship(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject addr = st.findOne("addresses", "userid", s(me, "userid"));
        if (addr == null || s(addr, "shouhuo_address").isEmpty()) {
            return Http.fail("801", "请先填写收货地址");
        }
        List<JsonObject> held = st.find("dolls", d -> same(d, "userid", s(me, "userid")) && same(d, "status", "hold"));
        long need = n(st.seed.getAsJsonObject("config"), "zww_express_wwcount");
        if (held.isEmpty()) {
            return Http.fail("802", "没有可发货的娃娃");
        }
        if (held.size() < need) {
            return Http.fail("803", "满" + need + "个娃娃可免邮发货");
        }
        synchronized (st) {
            for (JsonObject d : held) {
                d.addProperty("status", "delivered");
                d.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            }
        }
        return Http.ok();
    }

    private Object address(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject addr = st.findOne("addresses", "userid", s(me, "userid"));
        JsonObject v = new JsonObject();
        for (String k : ADDRESS) {
            v.addProperty(k, s(addr, k));
        }
        return Http.ok("data", v);
    }

    private Object saveAddress(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        for (String k : ADDRESS) {
            if (!"area".equals(k) && r.p(k).trim().isEmpty()) {
                return Http.fail("804", "请填写完整的收货信息");
            }
        }
        if (!r.p("shouhuo_mobile").trim().matches("1\\d{10}")) {
            return Http.fail("805", "请输入正确的手机号");
        }
        synchronized (st) {
            JsonObject addr = st.findOne("addresses", "userid", s(me, "userid"));
            if (addr == null) {
                addr = new JsonObject();
                addr.addProperty("userid", s(me, "userid"));
                st.list("addresses").add(addr);
            }
            for (String k : ADDRESS) {
                addr.addProperty(k, r.p(k).trim());
            }
        }
        return Http.ok();
    }

    private static String day(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
    }

    private List<Long> signTimes(JsonObject me) {
        List<Long> out = new ArrayList<>();
        for (JsonObject x : st.list("signins")) {
            if (same(x, "userid", s(me, "userid"))) {
                out.add(n(x, "time"));
            }
        }
        return out;
    }

    private boolean signedToday(JsonObject me) {
        String today = day(Store.now());
        for (long t : signTimes(me)) {
            if (day(t).equals(today)) {
                return true;
            }
        }
        return false;
    }

    /** Days signed in a row up to today or yesterday, counted in a 7-day cycle. */
    private int streak(JsonObject me) {
        List<Long> times = signTimes(me);
        int days = 0;
        long cursor = Store.now();
        if (!signedToday(me)) {
            cursor -= 86400;
        }
        while (true) {
            String d = day(cursor);
            boolean found = false;
            for (long t : times) {
                if (day(t).equals(d)) {
                    found = true;
                }
            }
            if (!found) {
                break;
            }
            days++;
            cursor -= 86400;
        }
        return days == 0 ? 0 : (days - 1) % 7 + 1;
    }

    /** Signs today and pays the day's reward into the balance. */
    private void signToday(JsonObject me) {
        synchronized (st) {
            int next = streak(me) % 7; // index of today's reward
            JsonObject x = new JsonObject();
            x.addProperty("userid", s(me, "userid"));
            x.addProperty("time", Store.now());
            st.list("signins").add(x);
            JsonArray rewards = st.arr("sign_rewards");
            st.credit(me, "balance", rewards.size() > next ? rewards.get(next).getAsLong() : 0);
        }
    }

    private Object sign(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        if ("sign".equals(r.p("type"))) {
            if (signedToday(me)) {
                return Http.fail("806", "今天已经签到过了");
            }
            signToday(me);
        }
        JsonObject o = Http.ok("give_money", st.arr("sign_rewards"));
        o.addProperty("leiji", streak(me));
        o.addProperty("is_sign_today", signedToday(me) ? 1 : 0);
        return o;
    }

    private Object signList(JsonObject me) {
        JsonArray a = new JsonArray();
        for (long t : signTimes(me)) {
            a.add(t);
        }
        JsonObject o = Http.ok("usersign_time", a);
        o.addProperty("message", "已连续签到" + streak(me) + "天");
        return o;
    }

    /** Status 0 to do, 1 done and claimable, 2 claimed. */
    private int taskStatus(JsonObject me, String id) {
        if (st.pair("tasks_done").contains(s(me, "userid") + ">" + id)) {
            return 2;
        }
        String uid = s(me, "userid");
        boolean done;
        switch (id) {
            case "101":
                done = !s(me, "summary").isEmpty() && !s(me, "avatar").isEmpty();
                break;
            case "102":
                done = !st.find("live_times", t -> same(t, "userid", uid)).isEmpty();
                break;
            case "103":
                done = signedToday(me);
                break;
            default:
                done = !st.find("gift_records", g -> same(g, "consumer_id", uid)).isEmpty();
        }
        return done ? 1 : 0;
    }

    private Object tasks(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonArray a = new JsonArray();
        for (JsonElement e : st.arr("tasks")) {
            JsonObject t = Store.copy(e.getAsJsonObject());
            int status = taskStatus(me, s(t, "id"));
            t.addProperty("status", status);
            t.addProperty("btntxt", status == 0 ? "去完成" : status == 1 ? "领取" : "已完成");
            a.add(t);
        }
        return Http.ok("data", a);
    }

    private Object claimTask(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        String id = r.p("userid"); // the app sends the task id under this name
        JsonObject task = null;
        for (JsonElement e : st.arr("tasks")) {
            if (same(e.getAsJsonObject(), "id", id)) {
                task = e.getAsJsonObject();
            }
        }
        if (task == null || taskStatus(me, id) != 1) {
            return Http.fail("807", "任务未完成或已领取");
        }
        synchronized (st) {
            st.pair("tasks_done").add(s(me, "userid") + ">" + id);
            st.credit(me, "exp", n(task, "exp"));
        }
        return Http.ok();
    }

    /** parent null: every city; "0": provinces; else the cities of that province. */
    private Object regions(String parent) {
        JsonArray a = new JsonArray();
        for (JsonElement e : st.arr("regions")) {
            JsonObject c = e.getAsJsonObject();
            boolean province = "0".equals(s(c, "parentid"));
            if (parent == null ? !province : parent.equals(s(c, "parentid"))) {
                a.add(c);
            }
        }
        return Http.ok("data", a);
    }

    private Object agents(Http.Req r) {
        JsonArray a = new JsonArray();
        synchronized (st) {
            for (JsonObject u : st.users.values()) {
                if ("1".equals(s(u, "is_agent"))) {
                    JsonObject v = new JsonObject();
                    v.addProperty("userid", s(u, "userid"));
                    v.addProperty("nickname", s(u, "nickname"));
                    v.addProperty("usernumber", s(u, "usernumber"));
                    a.add(v);
                }
            }
        }
        JsonObject o = Http.ok("content", a);
        o.addProperty("result", "200");
        return o;
    }

    private Object feedback(Http.Req r) {
        JsonObject me = maybeMe(r);
        String text = r.p("textarea").trim();
        JsonObject o = new JsonObject();
        if (text.isEmpty()) {
            o.addProperty("code", "808");
            o.addProperty("info", "请填写反馈内容");
            return o;
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", st.newId());
        f.addProperty("userid", me == null ? "" : s(me, "userid"));
        f.addProperty("content", text);
        f.addProperty("created_at", Store.now());
        synchronized (st) {
            st.list("feedback").add(f);
        }
        System.out.println("feedback from " + s(f, "userid") + ": " + text);
        o.addProperty("code", "200");
        o.addProperty("info", "感谢您的反馈");
        return o;
    }
}
