// Stand-in backend, leaderboards, all counted from what was really sent and won: the claw
// winners of the day and week, an anchor's contributors (day/month/total), platform senders and
// receivers, and the event-gift / gift-star boards.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stub.server.Store.n;
import static stub.server.Store.s;

public final class RankApi extends Api {

    public RankApi(Store st) {
        super(st);
    }

    @Override
    public void routes(Http http) {
        http.on("/w1/get_top", this::clawTop);
        http.on("/w1/rankinglist/person", r -> board(r, "receiver_id", r.p("userid"), "consumer_id", null));
        http.on("/w1/rankinglist/platform", r -> board(r, null, null, "consumer_id", null));
        http.on("/w1/rankinglist/plateformreceive", r -> board(r, null, null, "receiver_id", null));
        http.on("/w1/rankinglist/(activitygiftlist|giftstarlist)", r -> Http.ok("data", st.arr("gift_events")));
        http.on("/w1/rankinglist/(activitygiftrank|giftstarrank)", r -> board(r, null, null,
                "receiver".equals(r.p("type")) ? "receiver_id" : "consumer_id", r.p("gid")));
    }

    /** Start (epoch seconds) of the period named by type: day, week, month; 0 for all/total. */
    private static long since(String type) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        if ("week".equals(type)) {
            c.add(Calendar.DAY_OF_MONTH, -6);
        } else if ("month".equals(type)) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        } else if (!"day".equals(type)) {
            return 0;
        }
        return c.getTimeInMillis() / 1000;
    }

    /** Sums gift values per user (groupKey) over the period, optionally for one target and gift. */
    private Object board(Http.Req r, String filterKey, String filterValue, String groupKey, String giftId) {
        long from = since(r.p("type").isEmpty() ? "total" : r.p("type"));
        Map<String, Long> sums = new LinkedHashMap<>();
        for (JsonObject g : st.find("gift_records", x -> true)) {
            if (n(g, "created_at") < from || (filterKey != null && !same(g, filterKey, filterValue))
                    || (giftId != null && !giftId.isEmpty() && !same(g, "item_id", giftId))) {
                continue;
            }
            sums.merge(s(g, groupKey), n(g, "total"), Long::sum);
        }
        List<Map.Entry<String, Long>> sorted = new ArrayList<>(sums.entrySet());
        sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JsonObject me = maybeMe(r);
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Long> e : page(r, sorted)) {
            JsonObject u = st.user(e.getKey());
            if (u == null) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", e.getKey());
            item.addProperty("total", String.valueOf(e.getValue()));
            item.addProperty("receiver_got_ticket", String.valueOf(e.getValue()));
            item.addProperty("item_all_balance", String.valueOf(e.getValue()));
            item.addProperty(groupKey, e.getKey());
            item.add("consumer_id".equals(groupKey) ? "consumer" : "receiver", st.view(u, me));
            a.add(item);
        }
        return Http.ok("data", a);
    }

    /** Claw winners: dolls won today and in the last seven days. */
    private Object clawTop(Http.Req r) {
        JsonObject o = Http.ok();
        for (String type : new String[]{"day", "week"}) {
            long from = since(type);
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JsonObject d : st.find("dolls", x -> true)) {
                if (n(d, "won_at") >= from) {
                    counts.merge(s(d, "userid"), 1, Integer::sum);
                }
            }
            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
            sorted.sort((a, b) -> b.getValue() - a.getValue());
            JsonArray a = new JsonArray();
            for (Map.Entry<String, Integer> e : sorted) {
                JsonObject u = st.user(e.getKey());
                if (u == null) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("userid", e.getKey());
                item.addProperty("nickname", s(u, "nickname"));
                item.addProperty("avatar", s(u, "avatar").isEmpty() ? "static_data/avatar/" + e.getKey() + ".png" : s(u, "avatar"));
                item.addProperty("count", e.getValue());
                a.add(item);
            }
            o.add(type, a);
        }
        return o;
    }
}
