// Stand-in backend, web pages and files: the plain HTML pages the app opens in its web views
// (terms, contact, help, feedback, H5 pay, the claw game, the in-room game, the game-picker and
// bet records) whose links call the app's bridges the way ZhuaWaWaWebActivity, RoomWebRL,
// WebStartShowActivity and JSNative ("zwwapp") expect; the claw and bet actions behind them;
// uploaded files; and small generated pictures, sounds, streams and packages for every other
// file URL (avatars, gift icons, covers, banners).
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import static stub.server.Store.n;
import static stub.server.Store.s;

/**
 * Registers URL patterns with Http that map to handlers. Most handlers return an HTML page wrapped
 * by page(), which escapes the title. The claw and dice actions charge the caller through
 * Store.spend, draw the outcome from Store.randomInt, append a record to a Store list while
 * holding the store's lock, and report the new balance as JSON. File requests go to an upload
 * under the data directory when one matches, otherwise to small generated bodies chosen by the
 * path's extension. The generated PNGs are cached per lowercased path.
 */
public final class WebPages extends Api {

    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    public WebPages(Store st) {
        super(st);
    }

    @Override
    public void routes(Http http) {
        http.on("/iumobile_beibei/apis/help_page\\.php", this::helpPage);
        http.on("/zww/help\\.php", this::help);
        http.on("/zww/feedback\\.php", this::feedback);
        http.on("/zww/game\\.php", this::clawGame);
        http.on("/zww/play\\.php", this::clawPlay);
        http.on("/zww/mydolls\\.php", r -> page("我的娃娃", "<p><a href=\"/zww/\">返回</a></p>"));
        http.on("/zww/invite\\.php", this::invite);
        http.on("/zww/", r -> page("抓娃娃", "<p><a href=\"/zww/\">返回</a></p>"));
        http.on("/w1/goto/h5pay", this::h5pay);
        http.on("/v2/goto_game_page", this::roomGame);
        http.on("/v2/game_bet", this::roomGameBet);
        http.on("/iumobile/h5/game_bet\\.php", this::betRecords);
        http.on("/game/select_game0915/.*", this::gamePicker);
        http.on("/static_data/uploaddata/([^/]+)", this::uploaded);
        http.on("/.*", this::file);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Http.Raw page(String title, String body) {
        return Http.Raw.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px}a{display:inline-block;margin:6px 8px 6px 0}"
                + "button{padding:8px 16px;margin:4px}</style></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
    }

    /** The page behind a user's promotion QR code: whom to name as referrer when registering. */
    private Object invite(Http.Req r) {
        JsonObject u = st.userByNumber(r.p("tuijianren"));
        if (u == null) {
            return page("邀请", "<p>邀请人不存在</p>");
        }
        return page("邀请", "<p>" + esc(s(u, "nickname")) + " 邀请你加入。注册后在推荐人一栏填写 "
                + esc(s(u, "usernumber")) + "。</p>");
    }

    private Object helpPage(Http.Req r) {
        JsonObject p = st.seed.getAsJsonObject("help_pages").getAsJsonObject(r.p("userid"));
        if (p == null) {
            return page("帮助", "<p>没有这个页面</p>");
        }
        return page(s(p, "title"), "<div>" + s(p, "body") + "</div>");
    }

    private Object help(Http.Req r) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : st.arr("help_questions")) {
            JsonObject q = e.getAsJsonObject();
            b.append("<details><summary>").append(esc(s(q, "title"))).append("</summary><p>")
                    .append(esc(s(q, "answer"))).append("</p></details>");
        }
        b.append("<p><a href=\"/zww/feedback.php\">意见反馈</a><a href=\"/zww/\">返回</a></p>");
        return page("帮助中心", b.toString());
    }

    private Object feedback(Http.Req r) {
        String token = esc(r.p("token"));
        return page("意见反馈", "<textarea id=\"t\" rows=\"6\" style=\"width:100%\"></textarea><br>"
                + "<button onclick=\"send()\">提交</button><p id=\"r\"></p><p><a href=\"/zww/\">返回</a></p>"
                + "<script>function send(){fetch('/ajax/feedback.php?action=save&returntype=json&token=" + token
                + "&textarea='+encodeURIComponent(document.getElementById('t').value)).then(function(x){return x.json()})"
                + ".then(function(j){document.getElementById('r').innerText=j.info})}</script>");
    }

    private JsonObject machine(String id) {
        for (JsonElement e : st.arr("machines")) {
            if (id.equals(s(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The claw game page; its links are the app's jscallnative_* and page-name bridges. */
    private Object clawGame(Http.Req r) {
        JsonObject m = machine(r.p("id"));
        JsonObject me = maybeMe(r);
        if (m == null) {
            return page("抓娃娃", "<p>机器不存在</p><a href=\"/zww/\">返回</a>");
        }
        String token = esc(r.p("token"));
        JsonObject post = st.list("posts").isEmpty() ? null : st.list("posts").get(0);
        return page(s(m, "name"), "<img src=\"/" + esc(s(m, "img")) + "\" width=\"160\" height=\"160\"><p>"
                + esc(s(m, "sub_name")) + "</p><p>每次 " + n(m, "price") + " 币，当前余额 <b id=\"bal\">"
                + (me == null ? "?" : s(me, "balance")) + "</b></p>"
                + "<button onclick=\"play()\">开始抓</button><p id=\"res\"></p>"
                + "<p><a href=\"/zww/mydolls.php\">我的娃娃</a><a href=\"jscallnative_pay\">充值</a>"
                + "<a href=\"/zww/help.php\">帮助</a><a href=\"/zww/feedback.php\">反馈</a></p>"
                + "<p><a href=\"jscallnative_type_0\">晒图</a><a href=\"jscallnative_type_1\">拍视频</a>"
                + "<a href=\"jscallnative_type_2\">去开播</a>"
                + (post == null ? "" : "<a href=\"jscallnative_type_3_" + esc(s(post, "id")) + "\">看动态</a>") + "</p>"
                + "<p><a href=\"jscallnative_music_on\">音乐开</a><a href=\"jscallnative_music_off\">音乐关</a>"
                + "<a href=\"jscallnative_btn_play\">按键音</a></p>"
                + "<p><a href=\"/zww/\">返回</a></p>"
                + "<script>function play(){if(window.zwwapp){zwwapp.jsCallNativePlayBtn()}"
                + "fetch('/zww/play.php?id=" + esc(s(m, "id")) + "&token=" + token + "').then(function(x){return x.json()})"
                + ".then(function(j){document.getElementById('res').innerText=j.api_msg;if(j.balance!==undefined)"
                + "{document.getElementById('bal').innerText=j.balance}})}"
                + "function pay_success_callback(){location.reload()}</script>");
    }

    /** One claw try: takes the machine price, wins its doll with the machine's odds. */
    private Object clawPlay(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject m = machine(r.p("id"));
        if (m == null || "0".equals(s(m, "device_id"))) {
            return Http.fail("404", "机器不存在");
        }
        if (!st.spend(me, n(m, "price"))) {
            return Http.fail("501", "余额不足，请先充值");
        }
        boolean won = st.randomInt(100) < Math.max(1, n(m, "win_rate"));
        JsonObject o;
        if (won) {
            JsonObject d = new JsonObject();
            d.addProperty("id", st.newId());
            d.addProperty("userid", s(me, "userid"));
            d.addProperty("name", s(m, "doll"));
            d.addProperty("img", s(m, "img"));
            d.addProperty("intro", "来自 " + s(m, "name"));
            d.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            d.addProperty("won_at", Store.now());
            d.addProperty("status", "hold");
            synchronized (st) {
                st.list("dolls").add(d);
            }
            o = Http.ok();
            o.addProperty("api_msg", "抓中了 " + s(m, "doll") + "！");
        } else {
            o = Http.ok();
            o.addProperty("api_msg", "差一点点，再试一次");
        }
        o.addProperty("won", won ? 1 : 0);
        o.addProperty("balance", s(me, "balance"));
        return o;
    }

    /** H5 pay: the order is recorded and left unpaid, as no payment provider is reachable. */
    private Object h5pay(Http.Req r) {
        String extra = r.p("extra");
        JsonObject u = st.userByNumber(extra.contains("_") ? extra.substring(0, extra.indexOf('_')) : extra);
        if (u != null && r.num("amount", 0) > 0) {
            JsonObject c = new JsonObject();
            c.addProperty("id", st.newId());
            c.addProperty("userid", s(u, "userid"));
            c.addProperty("amount", String.valueOf(r.num("amount", 0)));
            c.addProperty("balanceadd", "0");
            c.addProperty("paytype", r.p("paytype"));
            c.addProperty("channel", "h5_" + r.p("type"));
            c.addProperty("status", 0);
            c.addProperty("created_at", String.valueOf(Store.now()));
            synchronized (st) {
                st.list("charges").add(c);
            }
        }
        return page("支付", "<p>订单金额 " + esc(r.p("amount")) + " 元（" + ("alipay".equals(r.p("type")) ? "支付宝" : "微信")
                + "）</p><p><b>支付未完成：支付渠道未开通，订单未支付。</b></p><p><a href=\"javascript:history.back()\">返回</a></p>");
    }

    /** The in-room game: a dice guess on the balance; links call RoomWebRL's bridges. */
    private Object roomGame(Http.Req r) {
        JsonObject me = maybeMe(r);
        String q = "gameid=" + esc(r.p("gameid")) + "&roomnumber=" + esc(r.p("roomnumber")) + "&token=" + esc(r.p("token"));
        return page("猜大小", "<p>余额 <b id=\"bal\">" + (me == null ? "?" : s(me, "balance")) + "</b></p>"
                + "<button onclick=\"bet('big')\">押大 10</button><button onclick=\"bet('small')\">押小 10</button>"
                + "<p id=\"res\"></p><p><a href=\"jscallnative_pay\">充值</a>"
                + "<a href=\"jscallnative_openurl_" + esc(r.base()) + "zww/help.php\">玩法说明</a></p>"
                + "<iframe src=\"loadComplete\" style=\"display:none\"></iframe>"
                + "<script>function bet(c){fetch('/v2/game_bet?" + q + "&bet=10&choice='+c).then(function(x){return x.json()})"
                + ".then(function(j){document.getElementById('res').innerText=j.api_msg;if(j.balance!==undefined){"
                + "document.getElementById('bal').innerText=j.balance;location.href='jscallnative_refresh_balance-'+j.balance}})}"
                + "function jsNotifyTs(){}function refreshBalanceFromNative(){location.reload()}</script>");
    }

    private Object roomGameBet(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        long bet = Math.max(1, r.num("bet", 10));
        if (!st.spend(me, bet)) {
            return Http.fail("501", "余额不足，请先充值");
        }
        int dice = 1 + st.randomInt(6);
        boolean win = ("big".equals(r.p("choice")) ? dice >= 4 : dice <= 3);
        long cut = bet / 20;
        if (win) {
            st.credit(me, "balance", bet * 2 - cut);
        }
        JsonObject room = st.rooms.get(r.p("roomnumber"));
        JsonObject b = new JsonObject();
        b.addProperty("userid", s(me, "userid"));
        b.addProperty("anchor_id", room == null ? "" : s(room, "userid"));
        b.addProperty("game", "猜大小");
        b.addProperty("bet", bet);
        b.addProperty("result", dice + (win ? " 赢" : " 输"));
        b.addProperty("anchor_cut", String.valueOf(cut));
        b.addProperty("created_at", Store.now());
        b.addProperty("created_at_text", new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
        synchronized (st) {
            st.list("game_bets").add(b);
            if (room != null && st.user(s(room, "userid")) != null) {
                st.credit(st.user(s(room, "userid")), "game_shouyi", cut);
            }
        }
        JsonObject o = Http.ok();
        o.addProperty("api_msg", "点数 " + dice + (win ? "，你赢了" : "，你输了"));
        o.addProperty("balance", s(me, "balance"));
        return o;
    }

    private Object betRecords(Http.Req r) {
        JsonObject me = maybeMe(r);
        StringBuilder b = new StringBuilder("<table border=\"1\" cellpadding=\"4\"><tr><th>时间</th><th>游戏</th><th>下注</th><th>结果</th></tr>");
        if (me != null) {
            for (JsonObject x : st.find("game_bets", x -> same(x, "userid", s(me, "userid")))) {
                b.append("<tr><td>").append(esc(s(x, "created_at_text"))).append("</td><td>").append(esc(s(x, "game")))
                        .append("</td><td>").append(s(x, "bet")).append("</td><td>").append(esc(s(x, "result"))).append("</td></tr>");
            }
        }
        return page("游戏记录", b.append("</table>").toString());
    }

    /** WebStartShowActivity's game picker and its cached asset files. */
    private Object gamePicker(Http.Req r) {
        String p = r.path;
        if (p.matches(".*\\.(js|json|png|jpg)$")) {
            return file(r);
        }
        StringBuilder b = new StringBuilder("<p>房间密码（可空）：<input id=\"pwd\"></p>");
        for (JsonElement e : st.arr("games")) {
            JsonObject g = e.getAsJsonObject();
            b.append("<button onclick=\"go('jscall_createGameRoom_").append(esc(s(g, "gameid"))).append("_')\">")
                    .append(esc(s(g, "name"))).append("</button>");
        }
        b.append("<button onclick=\"go('jscall_createLiveRoom_')\">普通直播</button>")
                .append("<p><a href=\"jscall_close\">关闭</a></p>")
                .append("<script>function go(a){location.href=a+document.getElementById('pwd').value}</script>");
        return page("选择开播方式 " + esc(r.p("locationName")), b.toString());
    }

    private Object uploaded(Http.Req r) throws Exception {
        File f = new File(new File(st.dataDir, "uploads"), r.g(1).replace("..", ""));
        if (!f.isFile()) {
            return file(r);
        }
        String name = f.getName().toLowerCase();
        String type = name.endsWith(".png") ? "image/png" : name.matches(".*\\.jpe?g$") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return new Http.Raw(200, type, Files.readAllBytes(f.toPath()));
    }

    /** Any other file URL: an avatar (the user's upload if any), a picture, sound, stream or package. */
    private Object file(Http.Req r) {
        String p = r.path.toLowerCase();
        try {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("avatar/(\\d+)").matcher(p);
            if (m.find() && st.user(m.group(1)) != null && s(st.user(m.group(1)), "avatar").startsWith("static_data/uploaddata/")) {
                r.groups = new String[]{"", s(st.user(m.group(1)), "avatar").substring("static_data/uploaddata/".length())};
                return uploaded(r);
            }
            if (p.endsWith(".js")) {
                return Http.Raw.text("application/javascript", "");
            }
            if (p.endsWith(".json")) {
                return Http.Raw.text("application/json", "{}");
            }
            if (p.endsWith(".mp3")) {
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                frame[3] = (byte) 0x64;
                return new Http.Raw(200, "audio/mpeg", frame);
            }
            if (p.endsWith(".flv")) {
                return new Http.Raw(200, "video/x-flv", new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
            }
            if (p.endsWith(".zip") || p.endsWith(".apk")) {
                byte[] empty = new byte[22];
                empty[0] = 'P';
                empty[1] = 'K';
                empty[2] = 5;
                empty[3] = 6;
                return new Http.Raw(200, p.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/zip", empty);
            }
            if (p.endsWith(".ico")) {
                return new Http.Raw(404, "text/plain", new byte[0]);
            }
            return new Http.Raw(200, "image/png", picture(p));
        } catch (Exception e) {
            return new Http.Raw(500, "text/plain", e.toString().getBytes());
        }
    }

    /** A small PNG whose colour comes from the path; a welcome picture takes its WxH from the name. */
    private byte[] picture(String path) throws Exception {
        byte[] cached = pictures.get(path);
        if (cached != null) {
            return cached;
        }
        int w = 120;
        int h = 120;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)x(\\d+)").matcher(path);
        if (m.find()) {
            w = Math.max(1, Math.min(1080, Integer.parseInt(m.group(1)) / 4));
            h = Math.max(1, Math.min(1920, Integer.parseInt(m.group(2)) / 4));
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = path.hashCode();
        g.setColor(new Color(Color.HSBtoRGB((hash & 0xff) / 255f, 0.45f, 0.95f)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 160));
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        byte[] data = out.toByteArray();
        pictures.put(path, data);
        return data;
    }
}
