// Stand-in backend, posts ("dynamics"): categories, the feed and a user's posts, post detail
// (also the doll detail the claw room shows), likes, comments, deleting and publishing picture
// and video posts.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static stub.server.Store.n;
import static stub.server.Store.s;

public final class PostApi extends Api {

    private final AccountApi accounts;

    public PostApi(Store st, AccountApi accounts) {
        super(st);
        this.accounts = accounts;
    }

    @Override
    public void routes(Http http) {
        http.on("/w1/post/cate", r -> Http.ok("data", st.arr("post_cates")));
        http.on("/w1/post/list/([^/]+)", this::list);
        http.on("/w1/post/detail/([^/]+)", this::detail);
        http.on("/w1/post/isstar/([^/]+)", this::isStar);
        http.on("/w1/post/(star|unstar)/([^/]+)", this::star);
        http.on("/w1/post/likelist/([^/]+)", this::likeList);
        http.on("/w1/post/delete/([^/]+)", this::delete);
        http.on("/w1/comment/list/post/([^/]+)", r -> comments(r, post(r.g(1))));
        http.on("/w1/comment/add/post/([^/]+)", this::addComment);
        http.on("/w1/comment/delete/([^/]+)", this::deleteComment);
        http.on("/w1/post", this::publish);
    }

    private JsonObject post(String id) throws Http.Refuse {
        JsonObject p = st.findOne("posts", "id", id);
        if (p == null || "1".equals(s(p, "deleted"))) {
            throw new Http.Refuse("404", "动态不存在");
        }
        return p;
    }

    /**
     * A post as DynamicItem / DynamicDetailResponse read it: type is "pic", "video" or "live"
     * (a live post when its author's room is on air), upload "1" for an uploaded video.
     */
    static JsonObject postView(Store st, Http.Req r, JsonObject p, JsonObject viewer) {
        JsonObject v = Store.copy(p);
        JsonArray imgs = new JsonArray();
        for (JsonElement e : p.has("imgs") ? p.getAsJsonArray("imgs") : new JsonArray()) {
            imgs.add(img(r, e.getAsString()));
        }
        v.add("imgs", imgs);
        v.add("imgs_thumb", imgs);
        String id = s(p, "id");
        int likes = 0;
        for (String k : st.pair("likes")) {
            if (k.startsWith(id + ">")) {
                likes++;
            }
        }
        v.addProperty("like_num", String.valueOf(likes));
        v.addProperty("comment_num", String.valueOf(st.find("comments", c -> id.equals(s(c, "post_id"))).size()));
        v.addProperty("created_at", n(p, "created_at"));
        JsonObject author = st.user(s(p, "userid"));
        if (author != null) {
            v.add("user", st.view(author, viewer));
            JsonObject room = st.roomByUser(s(author, "userid"));
            if ("live".equals(s(p, "type")) && (room == null || !"1".equals(s(room, "living")))) {
                v.addProperty("type", "video");
            }
            if (room != null) {
                v.addProperty("roomnumber", s(room, "roomnumber"));
            }
        }
        if (!s(p, "video_address").isEmpty()) {
            v.addProperty("vod_id", img(r, s(p, "video_address")));
        }
        if (viewer != null) {
            v.addProperty("isstar", st.pair("likes").contains(id + ">" + s(viewer, "userid")) ? "1" : "0");
        }
        return v;
    }

    private Object list(Http.Req r) {
        String userid = r.g(1);
        String cate = r.p("cateid");
        JsonObject me = maybeMe(r);
        List<JsonObject> posts = st.find("posts", p -> !"1".equals(s(p, "deleted"))
                && ("0".equals(userid) || userid.equals(s(p, "userid")))
                && (cate.isEmpty() || "0".equals(cate) || cate.equals(s(p, "cateid"))));
        JsonArray a = new JsonArray();
        synchronized (st) {
            for (JsonObject p : page(r, posts)) {
                a.add(postView(st, r, p, me));
            }
        }
        return Http.ok("data", a);
    }

    private Object detail(Http.Req r) throws Http.Refuse {
        JsonObject p = post(r.g(1));
        JsonObject me = maybeMe(r);
        JsonObject o = Http.ok();
        synchronized (st) {
            p.addProperty("view_num", String.valueOf(n(p, "view_num") + 1));
            JsonObject v = postView(st, r, p, me);
            for (String k : v.keySet()) {
                o.add(k, v.get(k));
            }
        }
        return o;
    }

    private Object isStar(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject p = post(r.g(1));
        JsonObject o = Http.ok();
        o.addProperty("data", st.pair("likes").contains(s(p, "id") + ">" + s(me, "userid")) ? 1 : 0);
        return o;
    }

    private Object star(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject p = post(r.g(2));
        String key = s(p, "id") + ">" + s(me, "userid");
        synchronized (st) {
            if ("star".equals(r.g(1))) {
                if (!st.pair("likes").add(key)) {
                    return Http.fail("401", "已经赞过了");
                }
                if (!same(p, "userid", s(me, "userid"))) {
                    st.notice(s(p, "userid"), 0, me, p, null);
                }
            } else {
                st.pair("likes").remove(key);
            }
        }
        return Http.ok();
    }

    private Object likeList(Http.Req r) throws Http.Refuse {
        JsonObject p = post(r.g(1));
        JsonObject me = maybeMe(r);
        List<JsonObject> likers = new ArrayList<>();
        synchronized (st) {
            for (String k : st.pair("likes")) {
                if (k.startsWith(s(p, "id") + ">") && st.user(k.substring(k.indexOf('>') + 1)) != null) {
                    likers.add(0, st.user(k.substring(k.indexOf('>') + 1)));
                }
            }
        }
        JsonArray a = new JsonArray();
        for (JsonObject u : page(r, likers)) {
            JsonObject item = new JsonObject();
            item.add("user", st.view(u, me));
            a.add(item);
        }
        JsonObject o = Http.ok("likepeople", a);
        o.addProperty("number", String.valueOf(likers.size()));
        return o;
    }

    private Object delete(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject p = post(r.g(1));
        if (!same(p, "userid", s(me, "userid"))) {
            return Http.fail("402", "只能删除自己的动态");
        }
        synchronized (st) {
            p.addProperty("deleted", "1");
        }
        return Http.ok();
    }

    private Object comments(Http.Req r, JsonObject p) {
        JsonObject me = maybeMe(r);
        JsonArray a = new JsonArray();
        synchronized (st) {
            for (JsonObject c : page(r, st.find("comments", c -> same(c, "post_id", s(p, "id"))))) {
                JsonObject v = new JsonObject();
                v.addProperty("id", s(c, "id"));
                v.addProperty("content", s(c, "content"));
                v.addProperty("created_at", n(c, "created_at"));
                JsonObject u = st.user(s(c, "userid"));
                if (u != null) {
                    v.add("user", st.view(u, me));
                }
                a.add(v);
            }
        }
        return Http.ok("data", a);
    }

    private Object addComment(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject p = post(r.g(1));
        String content = r.p("content").trim();
        if (content.isEmpty()) {
            return Http.fail("403", "评论不能为空");
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", st.newId());
        c.addProperty("post_id", s(p, "id"));
        c.addProperty("userid", s(me, "userid"));
        c.addProperty("content", content);
        c.addProperty("created_at", Store.now());
        synchronized (st) {
            st.list("comments").add(c);
            if (!same(p, "userid", s(me, "userid"))) {
                st.notice(s(p, "userid"), 1, me, p, content);
            }
        }
        return comments(r, p);
    }

    private Object deleteComment(Http.Req r) throws Http.Refuse {
        JsonObject me = me(r);
        JsonObject c = st.findOne("comments", "id", r.g(1));
        if (c == null) {
            return Http.fail("404", "评论不存在");
        }
        JsonObject p = st.findOne("posts", "id", s(c, "post_id"));
        if (!same(c, "userid", s(me, "userid")) && (p == null || !same(p, "userid", s(me, "userid")))) {
            return Http.fail("402", "不能删除别人的评论");
        }
        synchronized (st) {
            st.list("comments").remove(c);
        }
        return Http.ok();
    }

    private Object publish(Http.Req r) throws Exception {
        JsonObject me = me(r);
        String content = r.p("content").trim();
        String video = r.p("video_address").trim();
        JsonArray imgs = new JsonArray();
        for (int i = 0; i < 9; i++) {
            Http.Upload up = r.files.get("img" + i);
            if (up != null && up.data.length > 0) {
                imgs.add(accounts.store(up, "post"));
            }
        }
        if (content.isEmpty() && imgs.size() == 0 && video.isEmpty()) {
            return Http.fail("404", "请输入内容或选择图片");
        }
        JsonObject p = new JsonObject();
        p.addProperty("id", st.newId());
        p.addProperty("userid", s(me, "userid"));
        p.addProperty("type", video.isEmpty() ? "pic" : "video");
        p.addProperty("upload", video.isEmpty() ? "0" : "1");
        p.addProperty("content", content);
        p.add("imgs", imgs);
        p.addProperty("cateid", r.p("cateid"));
        p.addProperty("video_address", video);
        p.addProperty("view_num", "0");
        p.addProperty("created_at", Store.now());
        synchronized (st) {
            st.list("posts").add(p);
        }
        return Http.ok();
    }
}
