// Stand-in backend, money: recharge orders (WeChat, Alipay, LianLian, H5 pay are billing: the
// order is recorded and answered unpaid), recharge and gift records, earnings, exchanging points
// into balance, withdrawal (refused while the payout channel is missing), promotion earnings.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import static stub.server.Store.n;
import static stub.server.Store.s;

/**
 * Serves the money pages by mapping each route to a handler. Each handler first resolves the
 * caller with me, and the record lists are filtered to the caller, newest first, then paged. A
 * charge is only recorded with status 0 and balanceadd "0" and answered with failure 602, so no
 * charge ever raises a balance. A withdrawal, once the amount, real-name and mobile checks pass,
 * always ends in failure 104 and writes nothing, so the withdraws list holds only seeded records.
 * Exchange is the only handler here that moves value: under the store lock it takes the amount
 * from the pot and adds floor(amount × rate) to balance, so 15 points at a rate of 0.5 give 7.
 * Commission is computed on each request as a tenth of the summed gift totals and is never stored
 * or paid.
 */
public final class WalletApi extends Api {

    public WalletApi(Store st) {
        super(st);
    }

    @Override
    public void routes(Http http) {
        http.on("/w1/charge(/wx|/zfb|/ll)?(/android)?", this::charge);
        http.on("/w1/usercharge", this::chargeRecords);
        http.on("/w1/user/gift/(send|receive)/list", this::giftRecords);
        http.on("/w1/withdraw-time", this::withdrawInfo);
        http.on("/w1/withdraw", this::withdraw);
        http.on("/w1/withdraw/list", r -> records(r, "withdraws"));
        http.on("/w1/exchange", this::exchange);
        http.on("/w1/exchange/list", r -> records(r, "exchanges"));
        http.on("/w1/game/shouyi", this::earnings);
        http.on("/w1/game/shouyi_jilu", this::gameRecords);
        http.on("/w1/xingtan/(tuiguang|yongjin)", this::commission);
        http.on("/w1/my/shows", this::recruits);
    }

    /** Records the order and answers it unpaid: no payment provider is reachable. */
    private Object charge(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        double amount;
        try {
            amount = Double.parseDouble(r.p("amount").trim()); // the app sends e.g. "10.0"
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            return Http.fail("601", "请选择充值金额");
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", st.newId());
        c.addProperty("userid", s(me, "userid"));
        c.addProperty("amount", new java.text.DecimalFormat("0.##").format(amount));
        c.addProperty("balanceadd", "0");
        c.addProperty("paytype", r.p("paytype"));
        c.addProperty("channel", r.g(1) == null ? r.p("par1") : r.g(1).substring(1));
        c.addProperty("status", 0);
        c.addProperty("created_at", String.valueOf(Store.now()));
        synchronized (st) {
            st.list("charges").add(c);
        }
        return Http.fail("602", "支付未完成：支付渠道未开通，订单未支付");
    }

    private Object chargeRecords(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        return Http.ok("data", Store.toArray(page(r, st.find("charges", c -> same(c, "userid", s(me, "userid"))))));
    }

    private Object records(Http.Req r, String list) throws Http.Refuse {
        JsonObject me = me(r);
        return Http.ok("data", Store.toArray(page(r, st.find(list, c -> same(c, "userid", s(me, "userid"))))));
    }

    private Object giftRecords(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        boolean send = "send".equals(r.g(1));
        String key = send ? "consumer_id" : "receiver_id";
        List<JsonObject> all = st.find("gift_records", g -> same(g, key, s(me, "userid")));
        JsonArray items = new JsonArray();
        long bullets = 0;
        for (JsonObject g : all) {
            if ("3".equals(s(g, "item_id"))) {
                bullets++;
            }
        }
        for (JsonObject g : page(r, all)) {
            JsonObject v = new JsonObject();
            v.addProperty("created_at", s(g, "created_at"));
            JsonObject item = new JsonObject();
            item.addProperty("name", s(g, "giftname") + " x" + s(g, "item_num"));
            item.addProperty("icon", img(r, s(g, "giftimage")));
            v.add("item", item);
            JsonObject other = st.user(s(g, send ? "receiver_id" : "consumer_id"));
            if (other != null) {
                v.add(send ? "receiver" : "consumer", st.view(other, me));
            }
            items.add(v);
        }
        JsonObject o = Http.ok("items", items);
        o.addProperty("bullet_count", String.valueOf(bullets));
        return o;
    }

    private Object withdrawInfo(Http.Req r) throws Http.Refuse {
        me(r);
        JsonObject c = st.seed.getAsJsonObject("config");
        JsonObject o = Http.ok();
        o.addProperty("JF_TIXIAN", n(c, "JF_TIXIAN"));
        o.addProperty("XNB_TI_MAX", n(c, "XNB_TI_MAX"));
        o.addProperty("XNB_TI_MIN", n(c, "XNB_TI_MIN"));
        return o;
    }

    /** The pot a request draws from: live points ("ticket") or a game / scout earnings pot. */
    private static String pot(Http.Req r) {
        String from = r.p("moneyfrom");
        return from.isEmpty() ? "ticket" : "game".equals(from) ? "game_shouyi" : from;
    }

    private Object withdraw(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        String pot = pot(r);
        long amount = "ticket".equals(pot) ? r.num("amount", 0) : n(me, pot);
        if (amount <= 0 || amount > n(me, pot)) {
            return Http.fail("603", "可提现金额不足");
        }
        if (!"3".equals(s(me, "person_verify"))) {
            return Http.fail("103", "请先完成实名认证");
        }
        if (s(me, "mobile").isEmpty()) {
            return Http.fail("105", "请先绑定手机号");
        }
        // Payouts go to a WeChat wallet, which cannot be bound here.
        return Http.fail("104", "请先绑定微信");
    }

    private Object exchange(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        String pot = pot(r);
        long amount = "ticket".equals(pot) ? r.num("amount", 0) : n(me, pot);
        double rate = "ticket".equals(pot) ? Double.parseDouble(s(me, "JF_XNB").isEmpty()
                ? s(st.seed.getAsJsonObject("config"), "duihuan_bili") : s(me, "JF_XNB")) : 1;
        synchronized (st) {
            if (amount <= 0 || amount > n(me, pot)) {
                return Http.fail("604", "可兑换数量不足");
            }
            long got = (long) Math.floor(amount * rate);
            me.addProperty(pot, String.valueOf(n(me, pot) - amount));
            me.addProperty("balance", String.valueOf(n(me, "balance") + got));
            JsonObject x = new JsonObject();
            x.addProperty("id", st.newId());
            x.addProperty("userid", s(me, "userid"));
            x.addProperty("exchange_amount", String.valueOf(amount));
            x.addProperty("receive_amount", String.valueOf(got));
            x.addProperty("created_at", String.valueOf(Store.now()));
            st.list("exchanges").add(x);
        }
        return Http.ok();
    }

    private Object earnings(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject o = Http.ok();
        o.addProperty("total", s(me, "game_shouyi").isEmpty() ? "0" : s(me, "game_shouyi"));
        o.addProperty("choushui", "5%");
        o.addProperty("gailv", "50%");
        o.addProperty("taifei", "0");
        o.addProperty("xingtan_tixian", s(me, "xingtan_tixian").isEmpty() ? "0" : s(me, "xingtan_tixian"));
        o.addProperty("xingtan_chongzhi", s(me, "xingtan_chongzhi").isEmpty() ? "0" : s(me, "xingtan_chongzhi"));
        return o;
    }

    private Object gameRecords(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        long from = day(r.p("start"), 0);
        long to = day(r.p("end"), Long.MAX_VALUE - 86400) + 86400;
        JsonArray a = new JsonArray();
        for (JsonObject b : page(r, st.find("game_bets", b -> same(b, "anchor_id", s(me, "userid"))
                && n(b, "created_at") >= from && n(b, "created_at") < to))) {
            JsonObject v = new JsonObject();
            v.addProperty("name", s(b, "game") + " " + s(b, "created_at_text"));
            v.addProperty("money", s(b, "anchor_cut"));
            a.add(v);
        }
        return Http.ok("data", a);
    }

    /** Users who named me as their referrer. */
    private List<JsonObject> recruitsOf(JsonObject me) {
        List<JsonObject> out = new java.util.ArrayList<>();
        synchronized (st) {
            for (JsonObject u : st.users.values()) {
                String t = s(u, "tuijianren");
                if (!t.isEmpty() && (t.equals(s(me, "usernumber")) || t.equals(s(me, "userid")))) {
                    out.add(u);
                }
            }
        }
        return out;
    }

    /** A tenth of what my recruits spent (tuiguang) or earned as anchors (yongjin). */
    private Object commission(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        boolean spent = "tuiguang".equals(r.g(1));
        long from = day(r.p("start"), 0);
        long to = day(r.p("end"), Long.MAX_VALUE - 86400) + 86400;
        JsonArray a = new JsonArray();
        for (JsonObject u : page(r, recruitsOf(me))) {
            long sum = 0;
            for (JsonObject g : st.find("gift_records", g -> same(g, spent ? "consumer_id" : "receiver_id", s(u, "userid"))
                    && n(g, "created_at") >= from && n(g, "created_at") < to)) {
                sum += n(g, "total");
            }
            JsonObject v = new JsonObject();
            v.addProperty("nickname", s(u, "nickname"));
            v.addProperty("usernumber", s(u, "usernumber"));
            v.addProperty("money", String.valueOf(sum));
            v.addProperty("shouyi", String.valueOf(sum / 10));
            v.addProperty("date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
            a.add(v);
        }
        return Http.ok("data", a);
    }

    /** A "yyyy-MM-dd" day as epoch seconds at its start, or def when absent. */
    private static long day(String day, long def) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(day.trim()).getTime() / 1000;
        } catch (Exception e) {
            return def;
        }
    }

    private Object recruits(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonArray a = new JsonArray();
        for (JsonObject u : page(r, recruitsOf(me))) {
            JsonObject v = new JsonObject();
            v.addProperty("userid", s(u, "userid"));
            v.addProperty("nickname", s(u, "nickname"));
            v.addProperty("usernumber", s(u, "usernumber"));
            v.addProperty("regtime", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(n(u, "reg_time") * 1000)));
            JsonObject room = st.roomByUser(s(u, "userid"));
            v.addProperty("kaibo_time", room == null ? "" : s(room, "last_start_text"));
            v.addProperty("qixia_shows", String.valueOf(st.find("live_times", t -> same(t, "userid", s(u, "userid"))).size()));
            a.add(v);
        }
        return Http.ok("data", a);
    }
}
