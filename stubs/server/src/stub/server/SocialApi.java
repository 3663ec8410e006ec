// Stand-in backend, people: follow/unfollow, fans, follows and friends lists, user search and
// filters, star-sign match, blacklist, reports, interaction notices and system notices.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static stub.server.Store.n;
import static stub.server.Store.s;

public final class SocialApi extends Api {

    static final String[] STARS = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座",
            "射手座", "摩羯座", "水瓶座", "双鱼座"};

    public SocialApi(Store st) {
        super(st);
    }

    @Override
    public void routes(Http http) {
        http.on("/w1/follow/([^/]+)", r -> follow(r, true));
        http.on("/w1/unfollow/([^/]+)", r -> follow(r, false));
        http.on("/w1/fans", r -> fanFav(r, r.p("target_id"), true));
        http.on("/w1/follows", r -> fanFav(r, r.p("user_id"), false));
        http.on("/w1/friends", this::friends);
        http.on("/w1/search-friend", r -> userList(r, searchUsers(r.p("condition"), null)));
        http.on("/w1/filter", this::filter);
        http.on("/w1/auto-match", this::autoMatch);
        http.on("/w1/blacklist/list", this::blacklist);
        http.on("/w1/blacklist/(add|delete)/([^/]+)", this::blacklistEdit);
        http.on("/w1/report/(person|post)/([^/]+)", this::report);
        http.on("/w1/notice/list", this::notices);
        http.on("/w1/notice/num", this::unread);
        http.on("/w1/system/notice", this::sysNotices);
    }

    private Object follow(Http.Req r, boolean on) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject other = userOr404(r.g(1));
        if (other == me) {
            return Http.fail("301", "不能关注自己");
        }
        String key = s(me, "userid") + ">" + s(other, "userid");
        synchronized (st) {
            if (on) {
                if (st.pair("follows").add(key)) {
                    st.notice(s(other, "userid"), 2, me, null, null);
                }
            } else {
                st.pair("follows").remove(key);
            }
        }
        return Http.ok();
    }

    List<JsonObject> fans(String id) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (st) {
            for (String p : st.pair("follows")) {
                if (p.endsWith(">" + id) && st.user(p.substring(0, p.indexOf('>'))) != null) {
                    out.add(st.user(p.substring(0, p.indexOf('>'))));
                }
            }
        }
        return out;
    }

    List<JsonObject> follows(String id) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (st) {
            for (String p : st.pair("follows")) {
                if (p.startsWith(id + ">") && st.user(p.substring(p.indexOf('>') + 1)) != null) {
                    out.add(st.user(p.substring(p.indexOf('>') + 1)));
                }
            }
        }
        return out;
    }

    private JsonObject items(Http.Req r, List<JsonObject> users, JsonObject viewer) {
        JsonArray a = new JsonArray();
        for (JsonObject u : page(r, users)) {
            JsonObject item = new JsonObject();
            item.add("user", st.view(u, viewer));
            a.add(item);
        }
        return Http.ok("data", a);
    }

    private Object fanFav(Http.Req r, String id, boolean fans) throws Http.Refuse {
        JsonObject me = me(r);
        String target = id.isEmpty() ? s(me, "userid") : id;
        return items(r, fans ? fans(target) : follows(target), me);
    }

    private Object friends(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        String id = r.p("user_id").isEmpty() ? s(me, "userid") : r.p("user_id");
        List<JsonObject> both = follows(id);
        both.retainAll(fans(id));
        return items(r, both, me);
    }

    private List<JsonObject> searchUsers(String condition, JsonObject except) {
        List<JsonObject> out = new ArrayList<>();
        String c = condition.trim();
        synchronized (st) {
            for (JsonObject u : st.users.values()) {
                if (u != except && !c.isEmpty() && (s(u, "nickname").contains(c) || s(u, "usernumber").equals(c)
                        || s(u, "userid").equals(c))) {
                    out.add(u);
                }
            }
        }
        return out;
    }

    Object userList(Http.Req r, List<JsonObject> users) {
        return Http.ok("data", views(page(r, users), maybeMe(r)));
    }

    /** w1/search type=person, used by ShopApi for type=haoma. */
    Object searchPerson(Http.Req r) {
        return userList(r, searchUsers(r.p("condition"), null));
    }

    private Object filter(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        String gender = r.p("gender");
        String age = r.p("age_type");
        String star = r.p("constellation");
        String city = r.p("city_id");
        long[] within = {0, 0, 900, 3600, 86400, 3 * 86400};
        int time = Math.max(0, Math.min(5, r.num("time_type", 0)));
        List<JsonObject> out = new ArrayList<>();
        synchronized (st) {
            for (JsonObject u : st.users.values()) {
                if (u == me) {
                    continue;
                }
                if (!gender.isEmpty() && !"-1".equals(gender) && !gender.equals(s(u, "gender"))) {
                    continue;
                }
                if (!star.isEmpty() && !star.equals(String.valueOf(starIndex(u)))) {
                    continue;
                }
                if (!city.isEmpty() && !city.equals(s(u, "city_id"))) {
                    continue;
                }
                if (!age.isEmpty() && !age.equals(ageBand(u))) {
                    continue;
                }
                long active = n(u, "last_active");
                if (time == 1 && !st.tokens.containsValue(s(u, "userid"))) {
                    continue;
                }
                if (time > 1 && Store.now() - active > within[time]) {
                    continue;
                }
                out.add(u);
            }
        }
        return userList(r, out);
    }

    /** Star sign index 1 (Aries) .. 12 (Pisces) from the birthday "yyyy-MM-dd", or 0. */
    static int starIndex(JsonObject u) {
        String b = s(u, "birthday");
        if (b.length() < 10) {
            return 0;
        }
        int m = Integer.parseInt(b.substring(5, 7));
        int d = Integer.parseInt(b.substring(8, 10));
        int md = m * 100 + d;
        int[] start = {321, 420, 521, 622, 723, 823, 923, 1024, 1123}; // Aries .. Sagittarius
        if (md >= 1222 || md < 120) {
            return 10; // Capricorn
        }
        if (md < 219) {
            return 11; // Aquarius
        }
        if (md < 321) {
            return 12; // Pisces
        }
        for (int i = start.length - 1; i > 0; i--) {
            if (md >= start[i]) {
                return i + 1;
            }
        }
        return 1;
    }

    private static String ageBand(JsonObject u) {
        String b = s(u, "birthday");
        if (b.length() < 4) {
            return "";
        }
        int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(b.substring(0, 4));
        return age < 20 ? "1" : age < 24 ? "2" : age < 28 ? "3" : age < 35 ? "4" : "5";
    }

    private Object autoMatch(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        int mine = starIndex(me);
        if (mine == 0) {
            return Http.fail("302", "请先填写生日");
        }
        // Signs of the same element (four apart) match best; pick one of the two others.
        int pick = (mine - 1 + (st.randomInt(2) == 0 ? 4 : 8)) % 12 + 1;
        JsonObject o = Http.ok();
        o.addProperty("data", pick);
        return o;
    }

    private Object blacklist(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        String prefix = s(me, "userid") + ">";
        List<JsonObject> blocked = new ArrayList<>();
        synchronized (st) {
            for (String p : st.pair("blacklist")) {
                if (p.startsWith(prefix) && st.user(p.substring(prefix.length())) != null) {
                    blocked.add(st.user(p.substring(prefix.length())));
                }
            }
        }
        JsonArray a = new JsonArray();
        for (JsonObject u : page(r, blocked)) {
            JsonObject item = new JsonObject();
            item.add("target", st.view(u, me));
            a.add(item);
        }
        return Http.ok("data", a);
    }

    private Object blacklistEdit(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject other = userOr404(r.g(2));
        if (other == me) {
            return Http.fail("303", "不能拉黑自己");
        }
        String key = s(me, "userid") + ">" + s(other, "userid");
        synchronized (st) {
            if ("add".equals(r.g(1))) {
                st.pair("blacklist").add(key);
                st.pair("follows").remove(key);
            } else {
                st.pair("blacklist").remove(key);
            }
        }
        return Http.ok();
    }

    private Object report(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        if ("person".equals(r.g(1))) {
            userOr404(r.g(2));
        } else if (st.findOne("posts", "id", r.g(2)) == null) {
            return Http.fail("404", "动态不存在");
        }
        JsonObject rep = new JsonObject();
        rep.addProperty("id", st.newId());
        rep.addProperty("userid", s(me, "userid"));
        rep.addProperty("kind", r.g(1));
        rep.addProperty("target", r.g(2));
        rep.addProperty("created_at", Store.now());
        synchronized (st) {
            st.list("reports").add(rep);
        }
        return Http.ok();
    }

    private Object notices(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        String id = s(me, "userid");
        JsonArray a = new JsonArray();
        synchronized (st) {
            List<JsonObject> mine = st.find("notices", x -> id.equals(s(x, "to_userid")));
            for (JsonObject x : page(r, mine)) {
                x.addProperty("read", "1");
                JsonObject item = new JsonObject();
                item.addProperty("id", s(x, "id"));
                int type = (int) n(x, "type"); // stored: 0 like, 1 comment, 2 follow
                item.addProperty("type", 3 - type); // NoticeListActivity reads 1 follow, 2 comment, 3 like
                JsonObject from = st.user(s(x, "from_userid"));
                if (from != null) {
                    item.add(type == 0 ? "like_user" : type == 1 ? "comment_user" : "follow_user", st.view(from, me));
                }
                JsonObject post = st.findOne("posts", "id", s(x, "post_id"));
                if (post != null) {
                    item.add("post", PostApi.postView(st, r, post, me));
                }
                if (x.has("comment_content")) {
                    item.addProperty("comment_content", s(x, "comment_content"));
                }
                item.addProperty("created_at", n(x, "created_at"));
                a.add(item);
            }
        }
        return Http.ok("data", a);
    }

    private Object unread(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        String id = s(me, "userid");
        int count = st.find("notices", x -> id.equals(s(x, "to_userid")) && !"1".equals(s(x, "read"))).size();
        return Http.ok("data", new JsonPrimitive(String.valueOf(count)));
    }

    private Object sysNotices(Http.Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject x : page(r, st.find("sys_notices", x -> true))) {
            JsonObject v = Store.copy(x);
            v.addProperty("http_address", img(r, s(x, "http_address")));
            if (!s(x, "pic").isEmpty()) {
                v.addProperty("pic", img(r, s(x, "pic")));
            }
            a.add(v);
        }
        return Http.ok("data", a);
    }
}
