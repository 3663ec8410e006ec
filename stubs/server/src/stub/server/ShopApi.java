// Stand-in backend, the shop: gifts and gift categories, mounts, VIP, pretty numbers, guards and
// noble titles. Buying with the app's balance checks and deducts it (for oneself or, by bb_id,
// for another user) and records the purchase; owned mounts and numbers can be activated and
// renewed.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stub.server.Store.n;
import static stub.server.Store.s;

public final class ShopApi extends Api {

    private final SocialApi social;

    public ShopApi(Store st, SocialApi social) {
        super(st);
        this.social = social;
    }

    @Override
    public void routes(Http http) {
        http.on("/w1/gift/list2?", this::gifts);
        http.on("/w1/gift/cate", r -> Http.ok("data", st.arr("gift_cates")));
        http.on("/w1/horse/list", this::horses);
        http.on("/w1/horse/buy/([^/]+)", this::buyHorse);
        http.on("/w1/users/horse", this::myHorses);
        http.on("/w1/users/horse/active/([^/]+)", r -> activate(r, "my_horses", "horse_id"));
        http.on("/w1/vip/list", this::vips);
        http.on("/w1/vip/buy/([^/]+)", this::buyVip);
        http.on("/w1/haoma/list", this::haomas);
        http.on("/w1/search", r -> "haoma".equals(r.p("type")) ? haomas(r) : social.searchPerson(r));
        http.on("/w1/haoma/buy/([^/]+)", this::buyHaoma);
        http.on("/w1/haoma/renew/([^/]+)", this::renewHaoma);
        http.on("/w1/users/haoma", this::myHaomas);
        http.on("/w1/users/haoma/active/([^/]+)", r -> activate(r, "my_haomas", "haoma"));
        http.on("/w1/vip/guard2?", this::guardTypes);
        http.on("/ajax/buy_guard\\.php", this::buyGuard);
        http.on("/w1/guizhulist", this::nobles);
        http.on("/ajax/buy_guizhu\\.php", this::buyNoble);
    }

    private static JsonObject byId(JsonArray a, String id) {
        for (JsonElement e : a) {
            if (id.equals(s(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Seconds that "aging" units of "aging_unit" (月/年/天) add. */
    private static long duration(JsonObject item) {
        long aging = Math.max(1, n(item, "aging"));
        String unit = s(item, "aging_unit");
        long day = 86400;
        return aging * (unit.contains("年") ? 365 * day : unit.contains("天") ? day : 30 * day);
    }

    /** The recipient: bb_id (a user number) when given, else the buyer. */
    private JsonObject recipient(Http.Req r, JsonObject me) throws Http.Refuse {
        String bb = r.p("bb_id").trim();
        return bb.isEmpty() ? me : userOr404(bb);
    }

    private Http.Refuse noMoney() {
        return new Http.Refuse("501", "余额不足，请先充值");
    }

    private void pay(JsonObject me, long price, String kind, String id, String name, JsonObject to) throws Http.Refuse {
        if (!st.spend(me, price)) {
            throw noMoney();
        }
        st.recordPurchase(me, kind, id, name, price, s(to, "userid"));
    }

    private Object gifts(Http.Req r) {
        JsonArray a = new JsonArray();
        for (JsonElement e : st.arr("gifts")) {
            JsonObject g = Store.copy(e.getAsJsonObject());
            g.addProperty("icon", img(r, s(g, "icon")));
            a.add(g);
        }
        return Http.ok("data", a);
    }

    private Object horses(Http.Req r) {
        JsonArray groups = new JsonArray();
        for (JsonElement e : st.arr("horse_groups")) {
            JsonObject g = Store.copy(e.getAsJsonObject());
            for (JsonElement h : g.getAsJsonArray("horses")) {
                JsonObject ho = h.getAsJsonObject();
                ho.addProperty("images", img(r, s(ho, "images")));
                ho.addProperty("typeid", s(g, "type"));
                ho.addProperty("typename", s(g, "name"));
            }
            groups.add(g);
        }
        return Http.ok("data", groups);
    }

    private JsonObject horse(String id) {
        for (JsonElement e : st.arr("horse_groups")) {
            JsonObject h = byId(e.getAsJsonObject().getAsJsonArray("horses"), id);
            if (h != null) {
                return h;
            }
        }
        return null;
    }

    /** Buys a mount, or renews it: the path id is a mount id or the id of an owned mount. */
    private Object buyHorse(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject owned = st.findOne("my_horses", "id", r.g(1));
        JsonObject h = horse(owned != null ? s(owned, "horse_id") : r.g(1));
        if (h == null) {
            return Http.fail("404", "座驾不存在");
        }
        JsonObject to = owned != null ? st.user(s(owned, "userid")) : recipient(r, me);
        if (n(to, "exp") < n(h, "need_exp")) {
            return Http.fail("502", "等级不足，不能购买该座驾");
        }
        synchronized (st) {
            pay(me, n(h, "price"), "horse", s(h, "id"), s(h, "name"), to);
            grant("my_horses", "horse_id", s(h, "id"), to, duration(h));
        }
        return Http.ok();
    }

    /** Adds or extends an owned item (mount or number) of the user. */
    private void grant(String list, String key, String value, JsonObject to, long seconds) {
        String uid = s(to, "userid");
        JsonObject own = null;
        for (JsonObject o : st.list(list)) {
            if (uid.equals(s(o, "userid")) && value.equals(s(o, key))) {
                own = o;
            }
        }
        if (own == null) {
            own = new JsonObject();
            own.addProperty("id", st.newId());
            own.addProperty("userid", uid);
            own.addProperty(key, value);
            own.addProperty("active", 0);
            own.addProperty("until", Store.now());
            st.list(list).add(own);
        }
        own.addProperty("until", Math.max(Store.now(), n(own, "until")) + seconds);
    }

    private static String date(long seconds) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(seconds * 1000));
    }

    private Object myHorses(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonArray a = new JsonArray();
        for (JsonObject o : st.find("my_horses", o -> same(o, "userid", s(me, "userid")) && n(o, "until") > Store.now())) {
            JsonObject v = new JsonObject();
            v.addProperty("id", s(o, "id"));
            v.addProperty("active", (int) n(o, "active"));
            v.addProperty("expiration", date(n(o, "until")));
            JsonObject h = Store.copy(horse(s(o, "horse_id")));
            h.addProperty("images", img(r, s(h, "images")));
            v.add("horse", h);
            a.add(v);
        }
        return Http.ok("data", a);
    }

    private Object activate(Http.Req r, String list, String key) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject own = st.findOne(list, "id", r.g(1));
        if (own == null || !same(own, "userid", s(me, "userid"))) {
            return Http.fail("404", "没有这个物品");
        }
        synchronized (st) {
            for (JsonObject o : st.list(list)) {
                if (same(o, "userid", s(me, "userid"))) {
                    o.addProperty("active", o == own ? 1 : 0);
                }
            }
            if ("haoma".equals(key)) {
                me.addProperty("haoma", s(own, "haoma"));
            } else {
                me.addProperty("horse_id", s(own, "horse_id"));
            }
        }
        return Http.ok();
    }

    private Object vips(Http.Req r) {
        JsonArray types = new JsonArray();
        for (JsonElement e : st.arr("vip_types")) {
            JsonObject t = Store.copy(e.getAsJsonObject());
            JsonArray data = new JsonArray();
            for (JsonElement v : st.arr("vips")) {
                if (same(v.getAsJsonObject(), "typeid", s(t, "id"))) {
                    data.add(v);
                }
            }
            t.add("data", data);
            types.add(t);
        }
        JsonObject o = Http.ok("data", st.arr("vips"));
        o.add("type", types);
        return o;
    }

    private Object buyVip(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject v = byId(st.arr("vips"), r.g(1));
        if (v == null) {
            return Http.fail("404", "VIP不存在");
        }
        JsonObject to = recipient(r, me);
        synchronized (st) {
            pay(me, n(v, "price"), "vip", s(v, "id"), s(v, "name"), to);
            to.addProperty("vip_util", String.valueOf(Math.max(Store.now(), n(to, "vip_util")) + duration(v)));
            to.addProperty("viplevel", s(v, "typeid"));
        }
        return Http.ok();
    }

    private boolean haomaSold(String haoma) {
        for (JsonObject o : st.list("my_haomas")) {
            if (haoma.equals(s(o, "haoma")) && n(o, "until") > Store.now()) {
                return true;
            }
        }
        return false;
    }

    private Object haomas(Http.Req r) {
        String digit = r.p("digit");
        String band = r.p("price");
        String cond = r.p("condition").trim();
        long[][] bands = {{0, Long.MAX_VALUE}, {1, 999}, {1000, 9999}, {10000, 49999}, {50000, Long.MAX_VALUE}};
        int b = Math.max(0, Math.min(4, band.isEmpty() ? 0 : Integer.parseInt(band.replaceAll("\\D", "0"))));
        List<JsonObject> out = new ArrayList<>();
        synchronized (st) {
            for (JsonElement e : st.arr("haomas")) {
                JsonObject h = e.getAsJsonObject();
                String num = s(h, "haoma");
                long price = n(h, "price");
                if (haomaSold(num) || (!digit.isEmpty() && num.length() != Integer.parseInt(digit))
                        || price < bands[b][0] || price > bands[b][1] || (!cond.isEmpty() && !num.contains(cond))) {
                    continue;
                }
                out.add(h);
            }
        }
        if (!r.p("sort").isEmpty()) {
            out.sort(Comparator.comparingLong(h -> n(h, "price")));
            if ("desc".equals(r.p("sort"))) {
                java.util.Collections.reverse(out);
            }
        }
        return Http.ok("data", Store.toArray(page(r, out)));
    }

    private JsonObject haoma(String num) {
        for (JsonElement e : st.arr("haomas")) {
            if (num.equals(s(e.getAsJsonObject(), "haoma")) || num.equals(s(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Object buyHaoma(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject h = haoma(r.g(1));
        if (h == null) {
            return Http.fail("404", "靓号不存在");
        }
        JsonObject to = recipient(r, me);
        synchronized (st) {
            if (haomaSold(s(h, "haoma"))) {
                return Http.fail("503", "该靓号已被购买");
            }
            pay(me, n(h, "price"), "haoma", s(h, "id"), s(h, "haoma"), to);
            grant("my_haomas", "haoma", s(h, "haoma"), to, duration(h));
        }
        return Http.ok();
    }

    private Object renewHaoma(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject own = st.findOne("my_haomas", "id", r.g(1));
        if (own == null || !same(own, "userid", s(me, "userid"))) {
            return Http.fail("404", "没有这个靓号");
        }
        JsonObject h = haoma(s(own, "haoma"));
        synchronized (st) {
            pay(me, n(h, "price"), "haoma", s(h, "id"), s(h, "haoma"), me);
            grant("my_haomas", "haoma", s(h, "haoma"), me, duration(h));
        }
        return Http.ok();
    }

    private Object myHaomas(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonArray a = new JsonArray();
        for (JsonObject o : st.find("my_haomas", o -> same(o, "userid", s(me, "userid")) && n(o, "until") > Store.now())) {
            JsonObject v = new JsonObject();
            v.addProperty("id", s(o, "id"));
            v.addProperty("haoma", s(o, "haoma"));
            v.addProperty("active", (int) n(o, "active"));
            v.addProperty("expiration", date(n(o, "until")));
            v.add("haoma_info", haoma(s(o, "haoma")));
            a.add(v);
        }
        return Http.ok("data", a);
    }

    private Object guardTypes(Http.Req r) {
        JsonObject o = Http.ok("data", st.arr("guard_types"));
        for (String kind : new String[]{"jianxi", "tianshi"}) {
            JsonObject t = new JsonObject();
            JsonArray data = new JsonArray();
            for (JsonElement e : st.arr("guard_types")) {
                if (same(e.getAsJsonObject(), "kind", kind)) {
                    data.add(e);
                }
            }
            t.addProperty("intr", kind.equals("jianxi") ? "见习守护：进场特效、专属标识" : "天使守护：全部见习特权，另有专属礼物");
            t.add("data", data);
            o.add(kind, t);
        }
        return o;
    }

    private Object buyGuard(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject anchor = userOr404(r.p("guard_userid"));
        JsonObject t = byId(st.arr("guard_types"), r.p("type"));
        if (t == null) {
            return Http.fail("404", "守护类型不存在");
        }
        if (anchor == me) {
            return Http.fail("504", "不能守护自己");
        }
        synchronized (st) {
            pay(me, n(t, "price"), "guard", s(t, "id"), s(t, "name"), anchor);
            String key = "guard_" + s(anchor, "userid");
            me.addProperty(key, String.valueOf(Math.max(Store.now(), n(me, key)) + duration(t)));
            st.credit(anchor, "ticket", n(t, "price"));
        }
        return Http.ok();
    }

    private Object nobles(Http.Req r) throws Http.Refuse {
        JsonObject me = maybeMe(r);
        JsonArray a = new JsonArray();
        for (JsonElement e : st.arr("nobles")) {
            JsonObject v = Store.copy(e.getAsJsonObject());
            boolean using = me != null && s(me, "guizhu").equals(s(v, "level")) && n(me, "guizhu_until") > Store.now();
            v.addProperty("isusing", using ? "1" : "0");
            a.add(v);
        }
        return Http.ok("data", a);
    }

    private Object buyNoble(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject t = byId(st.arr("nobles"), r.p("userid"));
        if (t == null) {
            return Http.fail("404", "贵族等级不存在");
        }
        synchronized (st) {
            boolean renew = s(me, "guizhu").equals(s(t, "level")) && n(me, "guizhu_until") > Store.now();
            pay(me, n(t, renew ? "xufei" : "shouyue"), "guizhu", s(t, "id"), s(t, "name"), me);
            me.addProperty("guizhu", s(t, "level"));
            me.addProperty("guizhu_until", String.valueOf((renew ? n(me, "guizhu_until") : Store.now()) + 30 * 86400));
        }
        return Http.ok();
    }
}
