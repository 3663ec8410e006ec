// Stand-in room server: a Java-WebSocket server speaking the packet protocol of the app's
// com.bratetix.live.BaseConnectActivity. It admits the join packet (action2=into) with a valid
// token, keeps who is in which room, and relays to the room: public and private messages, gifts
// (the sender's balance is taken in the backend store and the anchor credited), barrage, horn and
// jump messages, red packets, likes, follow, admin actions (set admin, mute, kick, close),
// co-stream and mic requests, paid play items, pay mode and anchor PK.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static stub.server.Store.n;
import static stub.server.Store.s;

public final class RoomServer extends WebSocketServer {

    /** One joined connection. */
    private static final class Member {
        JsonObject user;
        String room;
        String host;
    }

    /** A red packet: what is left to grab and who grabbed. */
    private static final class RedPack {
        long left;
        int shares;
        final List<String> takers = new ArrayList<>();
    }

    /** A running PK between two anchors' rooms. */
    private static final class Pk {
        String from;
        String to;
        long fromValue;
        long toValue;
    }

    private final Store st;
    private final int httpPort;
    private final Map<WebSocket, Member> members = new LinkedHashMap<>();
    private final Map<String, RedPack> packs = new LinkedHashMap<>();
    private final Map<String, Pk> pks = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> mics = new LinkedHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /** Opened once the server listens: start() binds on its own thread, and Main waits for it. */
    final CountDownLatch listening = new CountDownLatch(1);

    public RoomServer(Store st, InetSocketAddress address, int httpPort) {
        super(address);
        this.st = st;
        this.httpPort = httpPort;
        long payPeriod = Long.getLong("stub.paymode.seconds", 60); // how often pay-mode rooms charge; tests shorten it
        timer.scheduleAtFixedRate(this::chargePayRooms, payPeriod, payPeriod, TimeUnit.SECONDS);
    }

    // ---- queries used by the HTTP side -------------------------------------------------------

    public synchronized int count(String room) {
        int c = 0;
        for (Member m : members.values()) {
            if (room.equals(m.room)) {
                c++;
            }
        }
        return c;
    }

    public synchronized List<JsonObject> members(String room) {
        List<JsonObject> out = new ArrayList<>();
        for (Member m : members.values()) {
            if (room.equals(m.room) && !out.contains(m.user)) {
                out.add(m.user);
            }
        }
        return out;
    }

    /** The room's anchor, its admins and root users may manage it. */
    public boolean canManage(String room, JsonObject u) {
        JsonObject r = st.rooms.get(room);
        return (r != null && same(r, "userid", s(u, "userid"))) || "1".equals(s(u, "isrootuser"))
                || st.pair("admins").contains(room + ">" + s(u, "userid"));
    }

    private static boolean same(JsonObject o, String k, String v) {
        return v.equals(s(o, k));
    }

    // ---- sending -------------------------------------------------------------------------------

    private static JsonObject packet(String action2) {
        JsonObject p = new JsonObject();
        p.addProperty("action2", action2);
        return p;
    }

    private synchronized void toRoom(String room, JsonObject p) {
        String text = p.toString();
        for (Map.Entry<WebSocket, Member> e : members.entrySet()) {
            if (room.equals(e.getValue().room) && e.getKey().isOpen()) {
                e.getKey().send(text);
            }
        }
    }

    private synchronized void toAll(JsonObject p) {
        String text = p.toString();
        for (WebSocket w : members.keySet()) {
            if (w.isOpen()) {
                w.send(text);
            }
        }
    }

    /** Sends to the user's connections (in the given room, or anywhere when room is null). */
    private synchronized boolean toUser(String room, String useridOrNumber, JsonObject p) {
        boolean sent = false;
        for (Map.Entry<WebSocket, Member> e : members.entrySet()) {
            Member m = e.getValue();
            if ((room == null || room.equals(m.room)) && (useridOrNumber.equals(s(m.user, "userid"))
                    || useridOrNumber.equals(s(m.user, "usernumber"))) && e.getKey().isOpen()) {
                e.getKey().send(p.toString());
                sent = true;
            }
        }
        return sent;
    }

    /** The look of a flying message (barrage, horn, jump, platform red packet): the fields the app's CostumFlyMsgExtra reads. */
    private static JsonObject flyStyle(JsonObject p) {
        String[][] style = {{"bg", "fly_default.png"}, {"color", "#ffffff"}, {"size", "14"}, {"sizeTop", "0"}, {"pl", "50"},
                {"pr", "20"}, {"staytime", "4100"}, {"pos", "-1"}, {"asize", "36"}, {"aleft", "6"}, {"atop", "4"},
                {"9l", "0"}, {"9t", "0"}, {"9r", "0"}, {"9b", "0"}};
        for (String[] kv : style) {
            p.addProperty(kv[0], kv[1]);
        }
        return p;
    }

    private static void alert(WebSocket w, String msg) {
        JsonObject p = packet("infoAlert");
        p.addProperty("msg", msg);
        w.send(p.toString());
    }

    private void update(String room, String action, String data) {
        JsonObject p = packet("userInfoUpdate");
        p.addProperty("action", action);
        p.addProperty("data", data);
        toRoom(room, p);
    }

    private String streamUrl(Member m, String number) {
        String host = m.host == null ? "localhost" : m.host.replaceAll(":\\d+$", "");
        return "http://" + host + ":" + httpPort + "/stream/" + number + ".flv";
    }

    // ---- WebSocket events ----------------------------------------------------------------------

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Member m = new Member();
        m.host = handshake.getFieldValue("Host");
        synchronized (this) {
            members.put(conn, m);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Member m;
        synchronized (this) {
            m = members.remove(conn);
        }
        if (m != null && m.room != null) {
            JsonObject p = packet("bye");
            p.addProperty("userid", s(m.user, "userid"));
            p.addProperty("usernumber", s(m.user, "usernumber"));
            p.addProperty("totalpeople", String.valueOf(count(m.room)));
            p.addProperty("guibin_num", String.valueOf(nobles(m.room)));
            toRoom(m.room, p);
        }
    }

    @Override
    public void onStart() {
        System.out.println("room server listening on " + getAddress());
        listening.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("room socket error: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Member m;
        synchronized (this) {
            m = members.get(conn);
        }
        if (m == null) {
            return;
        }
        try {
            JsonObject p = JsonParser.parseString(message).getAsJsonObject();
            String action2 = s(p, "action2");
            if ("into".equals(action2)) {
                join(conn, m, p);
                return;
            }
            if (m.room == null) {
                return; // nothing before a successful join
            }
            System.out.println("room " + m.room + " <- " + s(m.user, "userid") + ": " + message);
            dispatch(conn, m, action2, p);
        } catch (Exception e) {
            System.out.println("bad room packet: " + message + " (" + e + ")");
        }
    }

    private void dispatch(WebSocket conn, Member m, String action2, JsonObject p) {
        switch (action2) {
            case "ping":
                break;
            case "sendMessage":
                message(conn, m, p);
                break;
            case "sendPrivateMessage": {
                JsonObject out = packet("getPrivateMessage");
                out.addProperty("chatuserinfo", s(m.user, "userid"));
                out.addProperty("msg", s(p, "msg"));
                out.addProperty("font", "");
                toUser(m.room, s(p, "to"), out);
                break;
            }
            case "sendGift":
                gift(conn, m, p);
                break;
            case "sendKickback": {
                JsonObject out = packet("kickbackResult");
                out.addProperty("r", "SKK" + m.room + ",|" + s(m.user, "userid") + ",|" + s(m.user, "nickname") + ",|" + s(m.user, "rank_id"));
                out.addProperty("uimg", "");
                out.addProperty("uimgh", "");
                toRoom(m.room, out);
                break;
            }
            case "hongbao":
                if ("fa".equals(s(p, "action"))) {
                    sendPack(conn, m, p);
                } else {
                    takePack(conn, m, s(p, "par1"));
                }
                break;
            case "clientAction":
                clientAction(m, s(p, "action"));
                break;
            case "setadmin":
            case "switchChat":
            case "kickOut":
                manage(conn, m, action2, "setadmin".equals(action2) ? s(p, "currentOptUid") : s(p, "userid"));
                break;
            case "begin_pay_mode":
            case "end_pay_mode":
                payMode(conn, m, "begin_pay_mode".equals(action2));
                break;
            case "micOpt":
                lianMai(conn, m, s(p, "action"), s(p, "usernumber"), s(p, "position"));
                break;
            case "wan_fromuser":
                wanRequest(conn, m, s(p, "userid"));
                break;
            case "wan_fromshow": {
                // "id" is the request (the viewer's userid) when the anchor accepts, "0" when it refuses
                JsonObject viewer = st.user(s(p, "userid"));
                JsonObject out;
                if ("0".equals(s(p, "id")) || viewer == null) {
                    out = packet("wan_jujue");
                    out.addProperty("msg", "主播拒绝了你的请求");
                    out.addProperty("title", s(p, "title"));
                    out.addProperty("money", s(p, "money"));
                } else if (st.spend(viewer, n(p, "money"))) {
                    st.credit(m.user, "ticket", n(p, "money"));
                    out = packet("infoAlert");
                    out.addProperty("msg", "主播接受了你的「" + s(p, "title") + "」请求");
                } else {
                    out = packet("infoAlert");
                    out.addProperty("msg", "余额不足，请先充值");
                }
                toUser(m.room, s(p, "userid"), out);
                break;
            }
            case "pk_tozhubo":
            case "pk_agree":
            case "pk_refuse":
            case "pk_finish":
                pk(conn, m, action2, p);
                break;
            default:
                if (action2.startsWith("microom_")) {
                    mic(conn, m, action2, p);
                }
        }
    }

    private int nobles(String room) {
        int c = 0;
        for (JsonObject u : members(room)) {
            if (n(u, "guizhu") > 0) {
                c++;
            }
        }
        return c;
    }

    private void join(WebSocket conn, Member m, JsonObject p) {
        JsonObject u = st.userOf(java.util.Collections.singletonList(s(p, "token")));
        String room = s(p, "roomnumber");
        if (u == null || !st.rooms.containsKey(room) && st.userByNumber(room) == null) {
            JsonObject out = packet("kickOut");
            out.addProperty("code", "token");
            out.addProperty("msg", u == null ? "登录已失效，请重新登录" : "房间不存在");
            conn.send(out.toString());
            conn.close();
            return;
        }
        if (st.pair("kicks").contains(room + ">" + s(u, "userid"))) {
            JsonObject out = packet("kickOut");
            out.addProperty("code", "kick");
            out.addProperty("msg", "你已被踢出该房间");
            conn.send(out.toString());
            conn.close();
            return;
        }
        synchronized (this) {
            m.user = u;
            m.room = room;
        }
        if (!st.rooms.containsKey(room)) {
            st.roomOf(st.userByNumber(room));
        }
        JsonObject info = new JsonObject();
        JsonObject ui = new JsonObject();
        for (String k : new String[]{"userid", "nickname", "usernumber", "update_avatar_time", "viplevel"}) {
            ui.addProperty(k, s(u, k));
        }
        ui.addProperty("richlevel", s(u, "rank_id"));
        ui.addProperty("totalcost", s(u, "totalcost").isEmpty() ? "0" : s(u, "totalcost"));
        info.add("userinfo", ui);
        JsonObject car = activeHorse(u);
        if (car != null) {
            info.add("car", car);
        }
        JsonObject out = packet("welcome");
        out.addProperty("nickname", s(u, "nickname"));
        out.addProperty("data", info.toString());
        out.addProperty("totalpeople", String.valueOf(count(room)));
        out.addProperty("guibin_num", String.valueOf(nobles(room)));
        out.addProperty("uimg", "");
        out.addProperty("uimgh", "");
        toRoom(room, out);
        JsonObject r = st.rooms.get(room);
        if (r != null && "1".equals(s(r, "pay_mode")) && !same(r, "userid", s(u, "userid"))) {
            JsonObject pay = packet("beginPayMode");
            pay.addProperty("money", s(r, "room_price"));
            conn.send(pay.toString());
        }
    }

    private JsonObject activeHorse(JsonObject u) {
        for (JsonObject o : st.list("my_horses")) {
            if (same(o, "userid", s(u, "userid")) && n(o, "active") == 1 && n(o, "until") > Store.now()) {
                for (JsonElement g : st.arr("horse_groups")) {
                    for (JsonElement h : g.getAsJsonObject().getAsJsonArray("horses")) {
                        if (same(h.getAsJsonObject(), "id", s(o, "horse_id"))) {
                            JsonObject car = new JsonObject();
                            car.addProperty("giftid", s(h.getAsJsonObject(), "id"));
                            car.addProperty("giftname", s(h.getAsJsonObject(), "name"));
                            return car;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void message(WebSocket conn, Member m, JsonObject p) {
        String msg = s(p, "msg");
        boolean root = "1".equals(s(m.user, "isrootuser"));
        if (msg.startsWith("END") || msg.startsWith("SYS,|") || msg.startsWith("GLBSYS,|")) {
            if (!root && !canManage(m.room, m.user)) {
                alert(conn, "没有权限");
                return;
            }
            JsonObject out = packet("sendGiftResult");
            out.addProperty("r", msg);
            if (msg.startsWith("GLBSYS")) {
                toAll(out);
            } else {
                toRoom(m.room, out);
            }
            if (msg.startsWith("END")) {
                JsonObject r = st.rooms.get(m.room);
                synchronized (st) {
                    if (r != null) {
                        r.addProperty("living", "0");
                    }
                }
            }
            return;
        }
        if (st.pair("mutes").contains(m.room + ">" + s(m.user, "userid"))) {
            alert(conn, "你已被禁言");
            return;
        }
        JsonObject out = packet("getMessage");
        out.addProperty("chatuserinfo", s(m.user, "userid") + "-" + s(m.user, "nickname").replace("-", "_") + "-" + s(m.user, "rank_id"));
        out.addProperty("to", s(p, "to").isEmpty() ? "ALL" : s(p, "to"));
        out.addProperty("msg", msg);
        out.addProperty("font", "");
        out.addProperty("uimg", "");
        out.addProperty("uimgh", "");
        toRoom(m.room, out);
    }

    private JsonObject giftOf(String id) {
        for (JsonElement e : st.arr("gifts")) {
            if (same(e.getAsJsonObject(), "id", id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private void gift(WebSocket conn, Member m, JsonObject p) {
        String giftId = s(p, "giftid");
        long count = Math.max(1, n(p, "giftnum"));
        JsonObject config = st.seed.getAsJsonObject("config");
        JsonObject gift = giftOf(giftId);
        long price;
        String name;
        if ("3".equals(giftId)) {
            price = n(config, "flymsg_price");
            name = "弹幕";
        } else if ("65".equals(giftId) || "90".equals(giftId)) {
            price = n(config, "announce_price");
            name = "65".equals(giftId) ? "喇叭" : "跳转喇叭";
        } else if (gift != null && !"1".equals(s(gift, "is_rmb"))) {
            price = n(gift, "price");
            name = s(gift, "name");
        } else {
            alert(conn, "礼物不存在");
            return;
        }
        JsonObject room = st.rooms.get(m.room);
        JsonObject to = st.user(s(p, "touserid"));
        if (to == null && room != null) {
            to = st.user(s(room, "userid"));
        }
        long total = price * count;
        synchronized (st) {
            if (to == null || !st.spend(m.user, total)) {
                JsonObject out = packet("sendGiftFail");
                out.addProperty("msg", "1");
                conn.send(out.toString());
                return;
            }
            st.credit(to, "ticket", total);
            JsonObject rec = new JsonObject();
            rec.addProperty("id", st.newId());
            rec.addProperty("consumer_id", s(m.user, "userid"));
            rec.addProperty("receiver_id", s(to, "userid"));
            rec.addProperty("item_id", giftId);
            rec.addProperty("item_num", String.valueOf(count));
            rec.addProperty("giftname", name);
            rec.addProperty("giftimage", gift == null ? "" : s(gift, "icon"));
            rec.addProperty("total", String.valueOf(total));
            rec.addProperty("roomnumber", m.room);
            rec.addProperty("created_at", String.valueOf(Store.now()));
            st.list("gift_records").add(rec);
        }
        pkValue(s(to, "usernumber"), total);
        String fromyue = s(m.user, "balance");
        String topoint = s(to, "total_ticket");
        String words = s(p, "giftwords");
        JsonObject out = packet("3".equals(giftId) ? "sendGiftResult" : "65".equals(giftId) || "90".equals(giftId) ? "announce" : "sendGiftResult");
        if (gift == null) {
            flyStyle(out);
        }
        if ("3".equals(giftId)) {
            out.addProperty("r", "SFM" + m.room + ",|" + words + ",|" + s(to, "nickname") + ",|" + s(m.user, "userid") + ",|"
                    + s(m.user, "nickname") + ",|" + fromyue + ",|" + topoint + ",|" + s(to, "balance"));
            toRoom(m.room, out);
        } else if (gift == null) {
            out.addProperty("msg", "SAN" + m.room + ",|" + words + ",|" + s(m.user, "nickname") + ",|" + s(m.user, "userid") + ",|"
                    + s(to, "nickname") + ",|" + fromyue + ",|" + topoint + ",|" + s(to, "balance"));
            if ("90".equals(giftId)) {
                out.addProperty("skiproomnumber", m.room);
            }
            toAll(out);
        } else {
            String icon = "http://" + (m.host == null ? "localhost" : m.host.replaceAll(":\\d+$", "")) + ":" + httpPort + "/" + s(gift, "icon");
            out.addProperty("r", "SGG,|" + icon + ",|" + count + ",|" + s(to, "userid") + "-" + s(to, "usernumber") + ",|"
                    + s(to, "nickname") + ",|" + s(m.user, "userid") + "-" + s(m.user, "rank_id") + ",|" + s(m.user, "nickname")
                    + ",|0|0,|" + giftId + ",|" + s(gift, "flash") + ",|" + s(gift, "name") + ",|" + price + ",|" + total
                    + ",|" + fromyue + ",|" + topoint + ",|" + total + ",|" + s(to, "balance"));
            out.addProperty("uimg", "");
            out.addProperty("uimgh", "");
            out.addProperty("attach", s(p, "attach"));
            toRoom(m.room, out);
        }
    }

    private void sendPack(WebSocket conn, Member m, JsonObject p) {
        long total = n(p, "par1");
        int shares = (int) n(p, "par2");
        boolean platform = "1".equals(s(p, "par3"));
        long fee = platform ? n(st.seed.getAsJsonObject("config"), "quanfu_hongbao_price") : 0;
        if (total <= 0 || shares <= 0 || shares > total) {
            alert(conn, "红包金额或个数不正确");
            return;
        }
        if (!st.spend(m.user, total + fee)) {
            alert(conn, "余额不足，请先充值");
            return;
        }
        RedPack pack = new RedPack();
        pack.left = total;
        pack.shares = shares;
        String uuid = UUID.randomUUID().toString();
        synchronized (this) {
            packs.put(uuid, pack);
        }
        JsonObject json = new JsonObject();
        json.addProperty("code", 200);
        json.addProperty("ann", s(m.user, "nickname") + ",|" + total + ",|" + s(m.user, "userid") + ",|" + s(p, "par4"));
        json.addProperty("balance", s(m.user, "balance"));
        json.addProperty("uuid", uuid);
        json.addProperty("isbroadcast", platform ? "1" : "0");
        json.addProperty("roomnumber", m.room);
        JsonObject out = packet("userInfoUpdate");
        out.addProperty("action", "HBF");
        out.addProperty("data", Store.now() + ",|" + json);
        if (platform) {
            toAll(flyStyle(out));
        } else {
            toRoom(m.room, out);
        }
    }

    private void takePack(WebSocket conn, Member m, String uuid) {
        long got;
        synchronized (this) {
            RedPack pack = packs.get(uuid);
            String me = s(m.user, "userid");
            if (pack == null || pack.shares == 0 || pack.takers.contains(me)) {
                got = 0;
            } else {
                // Random share, at least 1, leaving at least 1 for each share after this one.
                long max = pack.left - (pack.shares - 1);
                got = pack.shares == 1 ? pack.left : 1 + st.randomInt((int) Math.max(1, Math.min(Integer.MAX_VALUE, max * 2 / pack.shares)));
                got = Math.min(got, max);
                pack.left -= got;
                pack.shares--;
                pack.takers.add(me);
            }
        }
        if (got > 0) {
            st.credit(m.user, "balance", got);
        }
        JsonObject out = packet("userInfoUpdate");
        out.addProperty("action", "HBQ");
        out.addProperty("data", s(m.user, "nickname") + ",|" + got + ",|" + s(m.user, "userid"));
        conn.send(out.toString());
    }

    private void clientAction(Member m, String action) {
        JsonObject room = st.rooms.get(m.room);
        if ("add_fav".equals(action) && room != null && !same(room, "userid", s(m.user, "userid"))) {
            synchronized (st) {
                if (st.pair("follows").add(s(m.user, "userid") + ">" + s(room, "userid"))) {
                    st.notice(s(room, "userid"), 2, m.user, null, null);
                }
            }
            JsonObject out = packet("getMessage");
            out.addProperty("chatuserinfo", s(m.user, "userid") + "-" + s(m.user, "nickname").replace("-", "_") + "-" + s(m.user, "rank_id"));
            out.addProperty("to", "ALL");
            out.addProperty("msg", "关注了主播");
            toRoom(m.room, out);
        } else if (("video_stop".equals(action) || "video_start".equals(action)) && room != null
                && same(room, "userid", s(m.user, "userid"))) {
            update(m.room, action, "");
        }
    }

    private void manage(WebSocket conn, Member m, String what, String userid) {
        if (!canManage(m.room, m.user)) {
            alert(conn, "没有管理权限");
            return;
        }
        JsonObject room = st.rooms.get(m.room);
        if (room != null && same(room, "userid", userid)) {
            alert(conn, "不能对主播操作");
            return;
        }
        String key = m.room + ">" + userid;
        JsonObject target = st.user(userid);
        String name = target == null ? userid : s(target, "nickname");
        if ("setadmin".equals(what)) {
            boolean added;
            synchronized (st) {
                added = st.pair("admins").add(key);
                if (!added) {
                    st.pair("admins").remove(key);
                }
            }
            update(m.room, added ? "setadminadd" : "setadmindel", userid);
        } else if ("switchChat".equals(what)) {
            boolean muted;
            synchronized (st) {
                muted = st.pair("mutes").add(key);
                if (!muted) {
                    st.pair("mutes").remove(key);
                }
            }
            toUser(m.room, userid, packet("switchChat"));
            JsonObject out = packet("infoAlert");
            out.addProperty("msg", name + (muted ? " 已被禁言" : " 已解除禁言"));
            toRoom(m.room, out);
        } else {
            synchronized (st) {
                st.pair("kicks").add(key);
            }
            JsonObject out = packet("kickOut");
            out.addProperty("code", "kick");
            out.addProperty("msg", "你已被踢出该房间");
            List<WebSocket> gone = new ArrayList<>();
            synchronized (this) {
                for (Map.Entry<WebSocket, Member> e : members.entrySet()) {
                    if (m.room.equals(e.getValue().room) && userid.equals(s(e.getValue().user, "userid"))) {
                        gone.add(e.getKey());
                    }
                }
            }
            for (WebSocket w : gone) {
                w.send(out.toString());
                w.close();
            }
        }
    }

    private void payMode(WebSocket conn, Member m, boolean on) {
        JsonObject room = st.rooms.get(m.room);
        if (room == null || !same(room, "userid", s(m.user, "userid"))) {
            alert(conn, "只有主播可以切换计时收费");
            return;
        }
        synchronized (st) {
            room.addProperty("pay_mode", on ? "1" : "0");
            if (on && n(room, "room_price") <= 0) {
                room.addProperty("room_price", String.valueOf(Math.max(1, n(st.seed.getAsJsonObject("config"), "pay_mode_price"))));
            }
        }
        JsonObject out = packet(on ? "beginPayMode" : "endPayMode");
        out.addProperty("money", s(room, "room_price"));
        toRoom(m.room, out);
    }

    /** Every minute, viewers of pay-mode rooms pay the room price to the anchor or are sent out. */
    private void chargePayRooms() {
        List<Object[]> out = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<WebSocket, Member> e : members.entrySet()) {
                Member m = e.getValue();
                JsonObject room = m.room == null ? null : st.rooms.get(m.room);
                if (room != null && "1".equals(s(room, "pay_mode")) && !same(room, "userid", s(m.user, "userid"))) {
                    out.add(new Object[]{e.getKey(), m, room});
                }
            }
        }
        for (Object[] o : out) {
            Member m = (Member) o[1];
            JsonObject room = (JsonObject) o[2];
            long price = n(room, "room_price");
            if (st.spend(m.user, price)) {
                st.credit(st.user(s(room, "userid")), "ticket", price);
            } else {
                JsonObject p = packet("kickOut");
                p.addProperty("code", "sfm_user_no_money");
                p.addProperty("msg", "余额不足，无法继续观看收费直播");
                ((WebSocket) o[0]).send(p.toString());
            }
        }
    }

    private void lianMai(WebSocket conn, Member m, String action, String number, String position) {
        switch (action) {
            case "lianmai_apply":
                JsonObject req = packet("userInfoUpdate");
                req.addProperty("action", "lianmai_message");
                req.addProperty("data", s(m.user, "userid") + ",|" + s(m.user, "usernumber") + ",|" + s(m.user, "nickname"));
                JsonObject room = st.rooms.get(m.room);
                String target = number.isEmpty() && room != null ? s(room, "userid") : number;
                if (!toUser(m.room, target, req)) {
                    alert(conn, "对方不在房间里");
                }
                break;
            case "lianmai_info":
                if ("agree".equals(position)) {
                    JsonObject ok = packet("userInfoUpdate");
                    ok.addProperty("action", "lianmai_success");
                    ok.addProperty("data", "");
                    conn.send(ok.toString());
                } else {
                    JsonObject no = packet("infoAlert");
                    no.addProperty("msg", s(m.user, "nickname") + " 拒绝了连麦");
                    toUser(m.room, number, no);
                }
                break;
            case "lianmai_ann": {
                String who = number.isEmpty() ? s(m.user, "usernumber") : number;
                update(m.room, "lianmai_user", who + ",|" + streamUrl(m, who) + ",|1");
                break;
            }
            default: // lianmai_end
                update(m.room, "lianmai_user", "");
        }
    }

    private void wanRequest(WebSocket conn, Member m, String itemId) {
        JsonObject item = st.findOne("wan", "id", itemId);
        JsonObject room = st.rooms.get(m.room);
        if (item == null || room == null || !same(item, "userid", s(room, "userid"))) {
            alert(conn, "该项目不存在");
            return;
        }
        if (n(m.user, "balance") < n(item, "money")) {
            alert(conn, "余额不足，请先充值");
            return;
        }
        JsonObject out = packet("wan_toshow");
        out.addProperty("userid", s(m.user, "userid"));
        out.addProperty("title", s(item, "title"));
        out.addProperty("introduce", s(item, "introduce"));
        out.addProperty("money", s(item, "money"));
        out.addProperty("nickname", s(m.user, "nickname"));
        out.addProperty("avatar", s(m.user, "avatar"));
        if (!toUser(m.room, s(room, "userid"), out)) {
            alert(conn, "主播不在线");
        }
    }

    private void pk(WebSocket conn, Member m, String action, JsonObject p) {
        String from = s(p, "faqiren");
        String to = s(p, "jieshouren");
        if ("pk_tozhubo".equals(action)) {
            if (to.isEmpty()) {
                for (JsonObject r : st.rooms.values()) {
                    if ("1".equals(s(r, "living")) && !r.get("roomnumber").getAsString().equals(m.room) && count(s(r, "roomnumber")) > 0) {
                        to = s(r, "roomnumber");
                    }
                }
            }
            JsonObject target = st.rooms.get(to);
            if (target == null || to.equals(m.room)) {
                alert(conn, "没有可以PK的主播");
                return;
            }
            JsonObject out = packet("pk_fromzhubo");
            out.addProperty("faqiren", m.room);
            out.addProperty("jieshouren", to);
            out.addProperty("time", s(p, "time"));
            out.addProperty("faqiren_nickname", s(m.user, "nickname"));
            out.addProperty("jieshouren_nickname", s(st.user(s(target, "userid")), "nickname"));
            if (!toUser(to, s(target, "userid"), out)) {
                alert(conn, "对方主播不在线");
            }
        } else if ("pk_refuse".equals(action)) {
            JsonObject out = packet("infoAlert");
            out.addProperty("msg", s(m.user, "nickname") + " 拒绝了PK");
            JsonObject r = st.rooms.get(from);
            if (r != null) {
                toUser(from, s(r, "userid"), out);
            }
        } else if ("pk_agree".equals(action)) {
            JsonObject fr = st.rooms.get(from);
            if (fr == null) {
                return;
            }
            Pk pk = new Pk();
            pk.from = from;
            pk.to = m.room;
            synchronized (this) {
                pks.put(pk.from, pk);
                pks.put(pk.to, pk);
            }
            JsonObject out = packet("pk_start");
            out.addProperty("faqiren", pk.from);
            out.addProperty("jieshouren", pk.to);
            out.addProperty("time", s(p, "time"));
            out.addProperty("faqiren_nickname", s(st.user(s(fr, "userid")), "nickname"));
            out.addProperty("jieshouren_nickname", s(m.user, "nickname"));
            toRoom(pk.from, out);
            toRoom(pk.to, out);
            // seconds, as the app's PK bar counts down (PKValueView.start gets time * 1000 ms)
            long seconds = Math.max(1, Math.min(3600, n(p, "time")));
            timer.schedule(() -> endPk(pk), seconds, TimeUnit.SECONDS);
        } else {
            Pk pk;
            synchronized (this) {
                pk = pks.get(m.room);
            }
            if (pk != null) {
                endPk(pk);
            }
        }
    }

    private void pkValue(String anchorNumber, long value) {
        Pk pk;
        synchronized (this) {
            pk = pks.get(anchorNumber);
            if (pk == null) {
                return;
            }
            if (pk.from.equals(anchorNumber)) {
                pk.fromValue += value;
            } else {
                pk.toValue += value;
            }
        }
        JsonObject out = packet("pk_value");
        out.addProperty("faqiren_value", String.valueOf(pk.fromValue));
        out.addProperty("jieshouren_value", String.valueOf(pk.toValue));
        toRoom(pk.from, out);
        toRoom(pk.to, out);
    }

    private void endPk(Pk pk) {
        synchronized (this) {
            if (pks.get(pk.from) != pk) {
                return;
            }
            pks.remove(pk.from);
            pks.remove(pk.to);
        }
        JsonObject out = packet("pk_end");
        out.addProperty("faqiren", pk.from);
        out.addProperty("jieshouren", pk.to);
        out.addProperty("win_usernumber", pk.fromValue == pk.toValue ? "" : pk.fromValue > pk.toValue ? pk.from : pk.to);
        toRoom(pk.from, out);
        toRoom(pk.to, out);
    }

    /** The audio room's mic seats: apply, agree/refuse, leave, mute and speaking state. */
    private void mic(WebSocket conn, Member m, String action, JsonObject p) {
        JsonObject room = st.rooms.get(m.room);
        if (room == null) {
            return;
        }
        List<JsonObject> seats;
        synchronized (this) {
            seats = mics.computeIfAbsent(m.room, k -> new ArrayList<>());
        }
        if ("microom_apply".equals(action)) {
            JsonObject out = packet("microom_on_apply");
            out.addProperty("from_usernumber", s(m.user, "usernumber"));
            out.addProperty("from_nickname", s(m.user, "nickname"));
            out.addProperty("from_userid", s(m.user, "userid"));
            toUser(m.room, s(room, "userid"), out);
            return;
        }
        if (!same(room, "userid", s(m.user, "userid")) && !"microom_uservoice".equals(action)) {
            alert(conn, "只有主播可以管理麦位");
            return;
        }
        synchronized (this) {
            if ("microom_agree".equals(action)) {
                JsonObject u = st.user(s(p, "from_userid"));
                if ("1".equals(s(p, "status")) && u != null && seats.size() < 8) {
                    JsonObject seat = new JsonObject();
                    seat.addProperty("userid", s(u, "userid"));
                    seat.addProperty("usernumber", s(u, "usernumber"));
                    seat.addProperty("nickname", s(u, "nickname"));
                    seat.addProperty("mute", "0");
                    seat.addProperty("voice", "0");
                    seats.add(seat);
                } else if (u != null) {
                    JsonObject no = packet("infoAlert");
                    no.addProperty("msg", "主播拒绝了你的上麦申请");
                    toUser(m.room, s(u, "userid"), no);
                }
            } else {
                String number = s(p, "xiamai_usernumber") + s(p, "mute_usernumber") + s(p, "from_usernumber");
                for (JsonObject seat : new ArrayList<>(seats)) {
                    if (same(seat, "usernumber", number)) {
                        if ("microom_xiamai".equals(action)) {
                            seats.remove(seat);
                        } else if ("microom_mute".equals(action)) {
                            seat.addProperty("mute", s(p, "mute"));
                        } else {
                            seat.addProperty("voice", s(p, "voice"));
                        }
                    }
                }
            }
        }
        JsonArray users = new JsonArray();
        for (JsonObject seat : seats) {
            users.add(seat);
        }
        JsonObject out = packet("microom_status");
        out.addProperty("info", users.toString());
        toRoom(m.room, out);
    }
}
