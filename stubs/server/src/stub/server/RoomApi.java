// Stand-in backend, live rooms: the live lists (hot, followed, new, nearby), the old
// iumobile/apis/index.php actions (room info, viewer lists, start/end show, paid "play items",
// room by password, uploads, update check), room admins, bans and kicks, anchor impression tags,
// the game-room list and the anchor's live time.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static stub.server.Store.n;
import static stub.server.Store.s;

public final class RoomApi extends Api {

    private final AccountApi accounts;
    private final HomeApi home;
    RoomServer rooms;

    public RoomApi(Store st, AccountApi accounts, HomeApi home) {
        super(st);
        this.accounts = accounts;
        this.home = home;
    }

    @Override
    public void routes(Http http) {
        http.on("/w1/live/list/(hot|follow|new)", r -> liveList(r, r.g(1), ""));
        http.on("/w1/live/list/nearby/([^/]*)", r -> liveList(r, "nearby", r.g(1)));
        http.on("/iumobile/apis/index\\.php", this::action);
        http.on("/w1/live/([^/]+)/guard/list", this::admins);
        http.on("/w1/live/([^/]+)/ban/kick/list", this::banKick);
        http.on("/w1/live/unkickout/([^/]+)/([^/]+)", this::unkick);
        http.on("/w1/zhuboyingxiang", this::tags);
        http.on("/w1/zhuboyingxiang_set", this::setTags);
        http.on("/w1/game/list", this::games);
        http.on("/w1/total_time_today", r -> liveTime(r, true));
        http.on("/w1/live_time_all", r -> liveTime(r, false));
        http.on("/w1/live_anytime", this::liveAnyTime);
    }

    private JsonObject room(String number) throws Http.Refuse {
        JsonObject room = st.rooms.get(number);
        if (room == null) {
            JsonObject anchor = st.userByNumber(number);
            if (anchor == null) {
                throw new Http.Refuse("404", "房间不存在");
            }
            room = st.roomOf(anchor);
        }
        return room;
    }

    private JsonObject liveItem(Http.Req r, JsonObject room, JsonObject viewer) {
        JsonObject anchor = st.user(s(room, "userid"));
        JsonObject v = new JsonObject();
        v.add("anchor", st.view(anchor, viewer));
        String cover = s(anchor, "live_banner").isEmpty() ? "static_data/cover/" + s(room, "roomnumber") + ".png" : s(anchor, "live_banner");
        for (int i = 1; i <= 4; i++) {
            v.addProperty("img" + i, img(r, cover));
        }
        v.addProperty("endtime", s(room, "endtime"));
        v.addProperty("location", s(room, "location"));
        v.addProperty("people_num", String.valueOf(rooms == null ? 0 : rooms.count(s(room, "roomnumber"))));
        v.add("yinxiang", anchor.has("yinxiang") ? anchor.get("yinxiang") : new JsonArray());
        v.addProperty("pay_mode", s(room, "pay_mode"));
        v.addProperty("living", s(room, "living"));
        v.addProperty("roomnumber", s(room, "roomnumber"));
        return v;
    }

    private Object liveList(Http.Req r, String kind, String city) {
        JsonObject me = maybeMe(r);
        List<JsonObject> list = new ArrayList<>();
        synchronized (st) {
            for (JsonObject room : st.rooms.values()) {
                boolean living = "1".equals(s(room, "living"));
                boolean fav = me != null && st.pair("follows").contains(s(me, "userid") + ">" + s(room, "userid"));
                if (("follow".equals(kind) && fav) || ("nearby".equals(kind) && living && city.equals(s(room, "city_code")))
                        || (("hot".equals(kind) || "new".equals(kind)) && living)) {
                    list.add(room);
                }
            }
        }
        if ("new".equals(kind)) {
            list.sort(Comparator.comparingLong((JsonObject x) -> n(x, "start_time")).reversed());
        } else {
            list.sort(Comparator.comparingLong((JsonObject x) -> -(rooms == null ? 0 : rooms.count(s(x, "roomnumber")))
                    - ("1".equals(s(x, "living")) ? 100000 : 0)));
        }
        JsonArray a = new JsonArray();
        for (JsonObject room : page(r, list)) {
            a.add(liveItem(r, room, me));
        }
        return Http.ok("data", a);
    }

    private Object action(Http.Req r) throws Exception {
        switch (r.p("action")) {
            case "get_room_info":
                return roomInfo(r);
            case "getuserlist":
                return userList(r);
            case "startshow":
                return startShow(r);
            case "endshow":
                return endShow(r);
            case "get_room_wan":
                return wanList(s(me(r), "userid"));
            case "get_room_wan_room":
                return wanList(s(room(r.p("roomnumber")), "userid"));
            case "room_wan_edit":
                return wanEdit(r);
            case "room_wan_del":
                return wanDelete(r);
            case "get_roomnumber":
                return roomByPwd(r);
            case "message_upload":
                return accounts.uploadApi(r);
            case "upload_cover":
                return accounts.cover(r);
            case "app_update":
                return home.appUpdate(r);
            default:
                return Http.fail("404", "未知操作");
        }
    }

    private Object roomInfo(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject room = room(r.p("roomnumber"));
        JsonObject anchor = st.user(s(room, "userid"));
        String roomnumber = s(room, "roomnumber");
        JsonObject o = Http.ok();
        synchronized (st) {
            for (String k : room.keySet()) {
                o.add(k, room.get(k));
            }
            o.addProperty("nickname", s(anchor, "nickname"));
            o.addProperty("userid", s(anchor, "userid"));
            o.addProperty("update_avatar_time", s(anchor, "update_avatar_time"));
            o.addProperty("upload_cover", s(anchor, "live_banner"));
            o.addProperty("viplevel", s(anchor, "viplevel"));
            o.addProperty("gxqm", s(anchor, "summary"));
            o.addProperty("totalpoint", s(anchor, "total_ticket").isEmpty() ? "0" : s(anchor, "total_ticket"));
            o.addProperty("isfav", st.pair("follows").contains(s(me, "userid") + ">" + s(anchor, "userid")) ? "1" : "0");
            String kick = roomnumber + ">" + s(me, "userid");
            o.addProperty("blocklevel", st.pair("kicks").contains(kick) ? "1" : st.pair("mutes").contains(kick) ? "2" : "0");
            o.addProperty("download_video_add", r.base() + "stream/" + roomnumber + ".flv");
            if (!r.p("gameid").isEmpty()) {
                o.addProperty("gameid", r.p("gameid"));
            }
            JsonObject game = gameOf(s(room, "gameid"));
            if (game != null) {
                o.addProperty("game_url", gameUrl(r, game, me, roomnumber));
                o.addProperty("bottom_url", gameUrl(r, game, me, roomnumber));
                o.addProperty("bottom_url_height", s(game, "height"));
                o.addProperty("touch_height", s(game, "touch_height"));
            }
            JsonArray advs = new JsonArray();
            for (JsonElement e : st.arr("room_advs")) {
                JsonObject a = Store.copy(e.getAsJsonObject());
                a.addProperty("img", img(r, s(a, "img")));
                a.addProperty("address", img(r, s(a, "address")));
                advs.add(a);
            }
            o.add("img_list", advs);
        }
        return o;
    }

    private JsonObject gameOf(String id) {
        for (JsonElement e : st.arr("games")) {
            if (!id.isEmpty() && id.equals(s(e.getAsJsonObject(), "gameid"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String gameUrl(Http.Req r, JsonObject game, JsonObject me, String roomnumber) {
        return r.base() + "v2/goto_game_page?gameid=" + s(game, "gameid") + "&userid=" + s(me, "userid")
                + "&usernumber=" + s(me, "usernumber") + "&roomnumber=" + roomnumber + "&platform=android&token="
                + (r.tokens().isEmpty() ? "" : r.tokens().get(0));
    }

    /** Viewers of a room (guard=1: the anchor's guards; guibin=1: the nobles present). */
    private Object userList(Http.Req r) throws Http.Refuse {
        JsonObject room = room(r.p("roomnumber"));
        String anchorId = s(room, "userid");
        List<JsonObject> people = new ArrayList<>();
        if ("1".equals(r.p("guard"))) {
            synchronized (st) {
                for (JsonObject u : st.users.values()) {
                    if (n(u, "guard_" + anchorId) > Store.now()) {
                        people.add(u);
                    }
                }
            }
        } else {
            for (JsonObject u : rooms.members(s(room, "roomnumber"))) {
                if (!"1".equals(r.p("guibin")) || (!s(u, "guizhu").isEmpty() && !"0".equals(s(u, "guizhu")))) {
                    people.add(u);
                }
            }
        }
        JsonArray a = new JsonArray();
        // pages count from 1 here (the viewer strip asks for page 1 first); the noble list's page 0 is the first page too
        for (JsonObject u : Store.page(people, Math.max(1, r.num("page", 1)) - 1, r.num("pagesize", 50))) {
            a.add(roomUser(u, anchorId));
        }
        return Http.ok("user", a);
    }

    /** A user as the app's RoomUser reads it. */
    JsonObject roomUser(JsonObject u, String anchorId) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"userid", "nickname", "usernumber", "update_avatar_time", "viplevel", "guizhu"}) {
            v.addProperty(k, s(u, k));
        }
        v.addProperty("richlevel", s(u, "rank_id"));
        v.addProperty("totalcost", s(u, "totalcost").isEmpty() ? "0" : s(u, "totalcost"));
        long guardLeft = n(u, "guard_" + anchorId) - Store.now(); // shown after "剩余：", so as days left
        v.addProperty("guard_time", guardLeft > 0 ? (guardLeft + 86399) / 86400 + "天" : "");
        v.addProperty("usertype", anchorId.equals(s(u, "userid")) ? "anchor" : "user");
        return v;
    }

    private Object startShow(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        if ("1".equals(s(me, "is_no_play"))) {
            return Http.fail("701", "你已被禁止开播");
        }
        JsonObject room = st.roomOf(me);
        JsonObject o = Http.ok();
        synchronized (st) {
            String showid = st.newId();
            room.addProperty("living", "1");
            room.addProperty("showid", showid);
            room.addProperty("start_time", Store.now());
            room.addProperty("last_start_text", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            room.addProperty("showtitle", r.p("title").isEmpty() ? s(room, "showtitle") : r.p("title"));
            room.addProperty("location", r.p("city"));
            room.addProperty("city_code", "");
            for (JsonElement e : st.arr("regions")) { // the nearby lists find the room by its city's code
                if (!"0".equals(s(e.getAsJsonObject(), "parentid")) && r.p("city").equals(s(e.getAsJsonObject(), "region_name"))) {
                    room.addProperty("city_code", s(e.getAsJsonObject(), "code"));
                }
            }
            room.addProperty("gameid", r.p("gameid"));
            room.addProperty("cateid", r.p("cateid"));
            // setpwd is the app's switch ("1" on): the room gets a fresh 4-digit password, else none
            String pwd = "1".equals(r.p("setpwd")) ? String.valueOf(1000 + st.randomInt(9000)) : "";
            room.addProperty("pwd", pwd);
            room.addProperty("pay_mode", "jishishoufei".equals(r.p("isPayMode")) ? "1" : "0");
            if ("1".equals(s(room, "pay_mode")) && n(room, "room_price") <= 0) {
                room.addProperty("room_price", String.valueOf(Math.max(1, n(st.seed.getAsJsonObject("config"), "pay_mode_price"))));
            }
            o.addProperty("showid", Long.parseLong(showid));
            o.addProperty("pwd", pwd);
        }
        o.addProperty("msg", "开播成功");
        return o;
    }

    private Object endShow(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject room = st.roomByUser(s(me, "userid"));
        if (room == null || !"1".equals(s(room, "living"))) {
            return Http.ok();
        }
        synchronized (st) {
            room.addProperty("living", "0");
            room.addProperty("endtime", new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
            JsonObject t = new JsonObject();
            t.addProperty("userid", s(me, "userid"));
            t.addProperty("roomnumber", s(room, "roomnumber"));
            t.addProperty("start", n(room, "start_time"));
            t.addProperty("end", Store.now());
            st.list("live_times").add(t);
        }
        return Http.ok();
    }

    private Object wanList(String anchorId) {
        return Http.ok("data", Store.toArray(st.find("wan", w -> same(w, "userid", anchorId))));
    }

    private Object wanEdit(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        if (r.p("title").trim().isEmpty() || r.num("money", -1) < 0) {
            return Http.fail("702", "请填写名称和价格");
        }
        synchronized (st) {
            JsonObject w = st.findOne("wan", "id", r.p("userid"));
            if (w == null || !same(w, "userid", s(me, "userid"))) {
                w = new JsonObject();
                w.addProperty("id", st.newId());
                w.addProperty("userid", s(me, "userid"));
                st.list("wan").add(w);
            }
            w.addProperty("title", r.p("title").trim());
            w.addProperty("introduce", r.p("introduce").trim());
            w.addProperty("money", String.valueOf(r.num("money", 0)));
        }
        return Http.ok();
    }

    private Object wanDelete(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject w = st.findOne("wan", "id", r.p("userid"));
        if (w == null || !same(w, "userid", s(me, "userid"))) {
            return Http.fail("404", "项目不存在");
        }
        synchronized (st) {
            st.list("wan").remove(w);
        }
        return Http.ok();
    }

    private Object roomByPwd(Http.Req r) throws Http.Refuse {
        me(r);
        String pwd = r.p("pwd").trim();
        JsonObject o = Http.ok();
        o.addProperty("roomnumber", "0");
        synchronized (st) {
            for (JsonObject room : st.rooms.values()) {
                if (!pwd.isEmpty() && pwd.equals(s(room, "pwd")) && "1".equals(s(room, "living"))) {
                    o.addProperty("roomnumber", s(room, "roomnumber"));
                }
            }
        }
        return o;
    }

    private Object admins(Http.Req r) throws Http.Refuse {
        JsonObject room = room(r.g(1));
        JsonObject me = maybeMe(r);
        JsonArray a = new JsonArray();
        synchronized (st) {
            for (String p : st.pair("admins")) {
                if (p.startsWith(s(room, "roomnumber") + ">") && st.user(p.substring(p.indexOf('>') + 1)) != null) {
                    JsonObject item = new JsonObject();
                    item.add("guard", st.view(st.user(p.substring(p.indexOf('>') + 1)), me));
                    a.add(item);
                }
            }
        }
        return Http.ok("data", a);
    }

    private Object banKick(Http.Req r) throws Http.Refuse {
        JsonObject room = room(r.g(1));
        JsonObject me = maybeMe(r);
        JsonObject o = Http.ok();
        for (String kind : new String[]{"mutes", "kicks"}) {
            List<JsonObject> users = new ArrayList<>();
            synchronized (st) {
                for (String p : st.pair(kind)) {
                    if (p.startsWith(s(room, "roomnumber") + ">") && st.user(p.substring(p.indexOf('>') + 1)) != null) {
                        users.add(st.user(p.substring(p.indexOf('>') + 1)));
                    }
                }
            }
            o.add(kind.equals("mutes") ? "bans" : "kicks", views(page(r, users), me));
        }
        return o;
    }

    private Object unkick(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject room = room(r.g(1));
        if (!rooms.canManage(s(room, "roomnumber"), me)) {
            return Http.fail("703", "没有管理权限");
        }
        synchronized (st) {
            st.pair("kicks").remove(s(room, "roomnumber") + ">" + r.g(2));
        }
        return Http.ok();
    }

    private Object tags(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject room = room(r.p("roomnumber"));
        String mine = "," + s(me, "yx_" + s(room, "userid")) + ",";
        JsonArray a = new JsonArray();
        for (JsonElement e : st.arr("yinxiang_tags")) {
            JsonObject t = Store.copy(e.getAsJsonObject());
            t.addProperty("ischoose", mine.contains("," + s(t, "id") + ",") ? "1" : "0");
            a.add(t);
        }
        return Http.ok("data", a);
    }

    /** Stores my (at most three) impression tags of the anchor; the anchor shows the most given. */
    private Object setTags(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject room = room(r.p("roomnumber"));
        String anchorId = s(room, "userid");
        String chosen = r.p("yinxiang").replaceAll("[^0-9,]", "");
        if (chosen.split(",").length > 3) {
            return Http.fail("704", "最多选择三个印象");
        }
        synchronized (st) {
            me.addProperty("yx_" + anchorId, chosen);
            java.util.Map<String, Integer> count = new java.util.HashMap<>();
            for (JsonObject u : st.users.values()) {
                for (String id : s(u, "yx_" + anchorId).split(",")) {
                    if (!id.isEmpty()) {
                        count.merge(id, 1, Integer::sum);
                    }
                }
            }
            JsonArray shown = new JsonArray();
            for (JsonElement e : st.arr("yinxiang_tags")) {
                if (count.containsKey(s(e.getAsJsonObject(), "id"))) {
                    JsonObject t = new JsonObject();
                    t.addProperty("name", s(e.getAsJsonObject(), "name"));
                    shown.add(t);
                }
            }
            st.user(anchorId).add("yinxiang", shown);
        }
        return Http.ok();
    }

    private Object games(Http.Req r) {
        JsonArray a = new JsonArray();
        for (JsonElement e : st.arr("games")) {
            JsonObject g = Store.copy(e.getAsJsonObject());
            g.addProperty("imgbig", img(r, s(g, "imgbig")));
            JsonObject room = st.rooms.get(s(g, "roomnumber"));
            g.addProperty("online", rooms.count(s(g, "roomnumber")) + (room == null ? 0 : 0));
            a.add(g);
        }
        return Http.ok("data", a);
    }

    private JsonObject timeItem(JsonObject me, long seconds) {
        JsonObject t = new JsonObject();
        t.addProperty("userid", s(me, "userid"));
        t.addProperty("roomnumber", s(me, "usernumber"));
        t.addProperty("total_time", String.valueOf(seconds));
        t.addProperty("isphone", "1");
        return t;
    }

    private long liveSeconds(JsonObject me, long from, long to) {
        long sum = 0;
        for (JsonObject t : st.find("live_times", t -> same(t, "userid", s(me, "userid")))) {
            long a = Math.max(from, n(t, "start"));
            long b = Math.min(to, n(t, "end"));
            sum += Math.max(0, b - a);
        }
        return sum;
    }

    private Object liveTime(Http.Req r, boolean today) throws Http.Refuse {
        JsonObject me = me(r);
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        long from = today ? c.getTimeInMillis() / 1000 : 0;
        JsonArray a = new JsonArray();
        a.add(timeItem(me, liveSeconds(me, from, Long.MAX_VALUE)));
        return Http.ok("data", a);
    }

    private Object liveAnyTime(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        long from = parseDay(r.p("begin"), 0);
        long to = parseDay(r.p("end"), Long.MAX_VALUE - 86400) + 86400;
        return Http.ok("data", timeItem(me, liveSeconds(me, from, to)));
    }

    private static long parseDay(String day, long def) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day.trim()).getTime() / 1000;
        } catch (Exception e) {
            return def;
        }
    }
}
