// Stand-in backend, accounts: password login, SMS codes, registration, password reset, the
// signed-in user, profile saves, avatar/cover/file uploads, phone binding, identity checks and
// the push switch. Third-party sign-in (QQ/WeChat/Weibo) answers "not signed in".
package stub.server;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import static stub.server.Store.s;

/**
 * Serves the account endpoints of the backend on the shared Store. routes binds path patterns on
 * Http to handlers, and each handler reads request parameters through Http.Req. Handlers look up
 * or create user JsonObjects in the Store and answer JSON built by Http.ok or Http.fail, with a
 * numeric code string and a message. Writes to a user record are made inside synchronized (st), so
 * they run one at a time with other code that locks the Store. A successful login or registration
 * issues a token through loginAnswer. Uploaded files are written under the Store's data directory,
 * and a relative static_data path is returned.
 */
public final class AccountApi extends Api {

    /**
     * Only these keys are copied from a save request. Any other parameter, such as password or
     * mobile, is ignored by save.
     */
    private static final String[] EDITABLE = {"nickname", "gender", "summary", "birthday", "constellation", "emotion",
            "job", "hometown_province", "hometown_city", "tuijianren", "age"};

    public AccountApi(Store st) {
        super(st);
    }

    @Override
    public void routes(Http http) {
        http.on("/w1/users_login", this::login);
        // users_code always counts as registration, so a known mobile is refused whatever from
        // says. users/code leaves that decision to from.
        http.on("/w1/users_code", r -> code(r, true));
        http.on("/w1/users/code", r -> code(r, false));
        http.on("/w1/users_oauth", this::oauth);
        http.on("/w1/users/reset-pwd", this::resetPwd);
        // Answers the caller's own record through self, the same shape that save returns.
        http.on("/w1/users", r -> self(r, me(r)));
        http.on("/w1/users/detail/([^/]+)", this::detail);
        // One pattern with an alternation, so both spellings reach save.
        http.on("/w1/users_save|/w1/users/save", this::save);
        http.on("/w1/avatar", this::avatar);
        http.on("/w1/users/bind", this::bind);
        http.on("/w1/userVerify", r -> verify(r, "person_verify", "name"));
        // The required field is qq unless qq is blank after trimming. For example, qq of "  "
        // makes weixin required.
        http.on("/w1/beibeiVerify", r -> verify(r, "beibei_verify", r.p("qq").trim().isEmpty() ? "weixin" : "qq"));
        http.on("/w1/user/switch/push", this::pushSwitch);
        http.on("/w1/share/success", r -> Http.ok());
        http.on("/w1/upload", this::uploadApi);
    }

    /** The caller's own record, with the invite link (and its QR picture) that registers a recruit of theirs. */
    private JsonObject self(Http.Req r, JsonObject u) {
        // The viewer is the user themself. Copying each key flattens the record into the top level
        // of the ok object, beside its status fields.
        JsonObject v = st.view(u, u);
        JsonObject o = Http.ok();
        for (String k : v.keySet()) {
            o.add(k, v.get(k));
        }
        o.addProperty("qr_code", r.base() + "static_data/qrcode/" + s(u, "usernumber") + ".png");
        o.addProperty("qr_link", r.base() + "zww/invite.php?tuijianren=" + s(u, "usernumber"));
        // where the user's streamer pushes, as anchor and as co-host; viewers pull it as stream/<number>.flv
        String push = "rtmp://" + r.base().replaceAll("^http://|(:\\d+)?/$", "") + "/live/" + s(u, "usernumber");
        o.addProperty("push_video_add", push);
        o.addProperty("push_video_add2", push);
        return o;
    }

    /**
     * username may be a mobile or a usernumber; the mobile is looked up first.
     */
    private Object login(Http.Req r) throws Http.Refuse {
        JsonObject u = st.userByMobile(r.p("username"));
        if (u == null) {
            u = st.userByNumber(r.p("username"));
        }
        // An empty password is refused even when it equals the stored one.
        if (u == null || !s(u, "password").equals(r.p("password")) || r.p("password").isEmpty()) {
            return Http.fail("201", "手机号或密码错误");
        }
        return loginAnswer(u, "false");
    }

    /**
     * Each call issues a fresh token. is_reg is "true" only on the registration path in oauth and
     * "false" on password login.
     */
    private JsonObject loginAnswer(JsonObject u, String isReg) {
        String token = st.issueToken(u);
        JsonObject o = Http.ok();
        o.addProperty("token", token);
        o.addProperty("is_reg", isReg);
        o.add("user", st.view(u, u));
        return o;
    }

    private Object code(Http.Req r, boolean forRegistration) {
        String mobile = r.p("mobile").trim();
        // The number must be exactly eleven digits starting with 1. For example, 13800000000
        // passes, but +8613800000000 or a ten-digit number gets 202.
        if (!mobile.matches("1\\d{10}")) {
            return Http.fail("202", "请输入正确的手机号");
        }
        String from = r.p("from");
        boolean known = st.userByMobile(mobile) != null;
        if (("reg".equals(from) || forRegistration) && known) {
            return Http.fail("203", "该手机号已注册");
        }
        if ("findpwd".equals(from) && !known) {
            return Http.fail("204", "该手机号未注册");
        }
        // Any other from value sends a code with no registration check. An empty from is recorded
        // as "code".
        st.sendCode(mobile, from.isEmpty() ? "code" : from);
        return Http.ok();
    }

    private Object oauth(Http.Req r) {
        // Only type "1" is handled. It is a phone registration: external_uid carries the mobile,
        // and token carries the SMS code.
        if (!"1".equals(r.p("type"))) {
            // QQ / WeChat / Weibo sign-in needs the platform's servers: not signed in.
            return Http.fail("401", "第三方登录未开通，请用手机号登录");
        }
        String mobile = r.p("external_uid").trim();
        String pwd = r.p("password");
        if (st.userByMobile(mobile) != null) {
            return Http.fail("203", "该手机号已注册");
        }
        if (pwd.length() < 6) {
            return Http.fail("205", "密码至少6位");
        }
        if (!st.checkCode(mobile, r.all("token"))) {
            return Http.fail("206", "验证码错误");
        }
        // The nickname takes the last four digits of the mobile. For example, 13812345678 gives
        // 用户5678.
        JsonObject u = st.newUser(mobile, pwd, "用户" + mobile.substring(mobile.length() - 4));
        return loginAnswer(u, "true");
    }

    private Object resetPwd(Http.Req r) {
        // The mobile is trimmed, but the new password is stored exactly as sent.
        String mobile = r.p("mobile").trim();
        JsonObject u = st.userByMobile(mobile);
        if (u == null) {
            return Http.fail("204", "该手机号未注册");
        }
        if (r.p("password").length() < 6) {
            return Http.fail("205", "密码至少6位");
        }
        if (!st.checkCode(mobile, r.all("code"))) {
            return Http.fail("206", "验证码错误");
        }
        synchronized (st) {
            u.addProperty("password", r.p("password"));
        }
        return Http.ok();
    }

    private Object detail(Http.Req r) throws Http.Refuse {
        // r.g(1) is the first capture group of the route pattern, the id segment of the path.
        JsonObject u = userOr404(r.g(1));
        JsonObject v = st.view(u, maybeMe(r));
        JsonObject o = Http.ok();
        for (String k : v.keySet()) {
            o.add(k, v.get(k));
        }
        v.remove("mobile");
        // The phone number is removed from the answer, including when users view their own detail.
        o.remove("mobile");
        if (!r.p("roomnumber").isEmpty()) { // the user's standing in that room: 1 kicked, 2 muted
            // The key is roomnumber, then ">", then userid. For example, room 88 and user 5 give
            // "88>5". A kick wins over a mute, and "0" means neither.
            String key = r.p("roomnumber") + ">" + s(u, "userid");
            o.addProperty("black_level", st.pair("kicks").contains(key) ? "1" : st.pair("mutes").contains(key) ? "2" : "0");
        }
        return o;
    }

    private Object save(Http.Req r) throws Http.Refuse {
        JsonObject u = me(r);
        synchronized (st) {
            for (String k : EDITABLE) {
                // Only parameters that are present are changed. A refusal returns from inside the
                // loop, so keys earlier in EDITABLE stay written.
                if (r.params.containsKey(k)) {
                    String v = r.p(k).trim();
                    if ("nickname".equals(k) && v.isEmpty()) {
                        return Http.fail("207", "昵称不能为空");
                    }
                    if ("tuijianren".equals(k) && st.userByNumber(v) == null) {
                        return Http.fail("208", "推荐人不存在");
                    }
                    if (k.startsWith("hometown_")) {
                        // Both hometown_province and hometown_city are stored as region names
                        // rather than ids.
                        v = regionName(v);
                    }
                    u.addProperty(k, v);
                }
            }
            int star = SocialApi.starIndex(u);
            // When the index is positive, constellation and age are recomputed. Age is the current
            // year minus the first four characters of birthday, so values sent by the client for
            // either key are replaced.
            if (star > 0) {
                u.addProperty("constellation", SocialApi.STARS[star - 1]);
                u.addProperty("age", String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
                        - Integer.parseInt(s(u, "birthday").substring(0, 4))));
            }
        }
        return self(r, u);
    }

    /** The app picks a hometown by region id: kept as the region's name, as the seed users have it. */
    private String regionName(String id) {
        // A linear scan of the regions array. An id with no match is stored as it was sent.
        for (com.google.gson.JsonElement e : st.arr("regions")) {
            if (id.equals(s(e.getAsJsonObject(), "id"))) {
                return s(e.getAsJsonObject(), "region_name");
            }
        }
        return id;
    }

    /** Stores an uploaded file under the data dir and answers its path relative to the host. */
    String store(Http.Upload up, String prefix) throws Exception {
        // Characters outside A-Za-z0-9._- are dropped, so my photo(1).jpg becomes myphoto1.jpg.
        // newId keeps names apart when two uploads share a filename.
        String name = prefix + "_" + st.newId() + "_" + up.filename.replaceAll("[^A-Za-z0-9._-]", "");
        File dir = new File(st.dataDir, "uploads");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), up.data);
        // The returned path is the one handed to clients, not the path the file is written to on
        // disk.
        return "static_data/uploaddata/" + name;
    }

    private Object avatar(Http.Req r) throws Exception {
        JsonObject u = me(r);
        Http.Upload up = r.files.get("avatar");
        // A missing avatar part and an empty one both get 209.
        if (up == null || up.data.length == 0) {
            return Http.fail("209", "请选择图片");
        }
        // The file is written before the lock is taken; only the record update is locked.
        String path = store(up, "avatar");
        synchronized (st) {
            u.addProperty("avatar", path);
            u.addProperty("update_avatar_time", String.valueOf(Store.now()));
        }
        return Http.ok("data", new com.google.gson.JsonPrimitive(path));
    }

    /** api.php upload_cover: the live cover picture. */
    Object cover(Http.Req r) throws Exception {
        JsonObject u = me(r);
        Http.Upload up = r.files.get("upload_cover");
        if (up == null || up.data.length == 0) {
            return Http.fail("209", "请选择图片");
        }
        String path = store(up, "cover");
        synchronized (st) {
            // The cover is kept on the user as live_banner, with no timestamp, unlike the avatar.
            u.addProperty("live_banner", path);
        }
        return Http.ok("data", new com.google.gson.JsonPrimitive(path));
    }

    /** api.php message_upload and the configured upload address: store a file, answer its URL. */
    Object uploadApi(Http.Req r) throws Exception {
        // me(r) runs before any upload is read. Its result is not used here.
        me(r);
        Http.Upload up = r.files.get("file");
        if (up == null) {
            // Without a part named file, the first part in the iteration order of r.files is
            // taken.
            up = r.files.isEmpty() ? null : r.files.values().iterator().next();
        }
        if (up == null || up.data.length == 0) {
            return Http.fail("209", "没有收到文件");
        }
        String path = store(up, "file");
        JsonObject o = Http.ok();
        // url is absolute, built from the request base; file is the relative path.
        o.addProperty("url", r.base() + path);
        o.addProperty("file", path);
        return o;
    }

    private Object bind(Http.Req r) throws Http.Refuse {
        JsonObject u = me(r);
        if (!"1".equals(r.p("type"))) {
            return Http.fail("401", "微信绑定未开通");
        }
        String mobile = r.p("external_uid").trim();
        JsonObject other = st.userByMobile(mobile);
        // The comparison is by object identity, so binding the number the caller already holds is
        // allowed.
        if (other != null && other != u) {
            return Http.fail("203", "该手机号已绑定其他账号");
        }
        if (!st.checkCode(mobile, r.all("token"))) {
            return Http.fail("206", "验证码错误");
        }
        synchronized (st) {
            u.addProperty("mobile", mobile);
        }
        return Http.ok("data", st.view(u, u));
    }

    private Object verify(Http.Req r, String field, String required) throws Http.Refuse {
        JsonObject u = me(r);
        if (r.p(required).trim().isEmpty()) {
            return Http.fail("210", "请填写完整信息");
        }
        // The code is checked against the phone parameter, not against the user's stored mobile.
        if (!st.checkCode(r.p("phone").trim(), r.all("token"))) {
            return Http.fail("206", "验证码错误");
        }
        synchronized (st) {
            u.addProperty(field, "2"); // submitted, under review (the app reads "2" so, "3" passed)
            // The value of the required field is stored untrimmed under field plus "_name", for
            // example person_verify_name.
            u.addProperty(field + "_name", r.p(required));
        }
        return Http.ok();
    }

    private Object pushSwitch(Http.Req r) throws Http.Refuse {
        JsonObject u = me(r);
        JsonObject v = st.view(u, u);
        JsonObject sw = v.getAsJsonObject("switchs");
        // Any on_off other than "1" turns push off.
        sw.addProperty("push_on", "1".equals(r.p("on_off")) ? "1" : "0");
        synchronized (st) {
            // The whole switchs object taken from the view is written back onto the user with
            // push_on updated.
            u.add("switchs", sw);
        }
        return Http.ok();
    }
}
